/*
 * Stand-in for the marketplace bridge SDK's MarketplaceAdShowError, for builds and tests without
 * the real SDK: a type only, passed when an ad is shown a second time.
 */
package com.fyber.marketplace.fairbid.bridge;

public class MarketplaceAdShowError {
}
