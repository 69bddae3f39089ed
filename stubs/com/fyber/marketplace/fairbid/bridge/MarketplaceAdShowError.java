/*
 * Stand-in for the marketplace bridge SDK's MarketplaceAdShowError, for builds and tests without
 * the real SDK: a type only (the stand-in never fails a show).
 */
package com.fyber.marketplace.fairbid.bridge;

public class MarketplaceAdShowError {
}
