/*
 * Stand-in for the marketplace bridge SDK's MarketplaceBridgeAd, for builds and tests without the
 * real SDK: the common type of the loaded ads handed to onAdLoaded.
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBridgeAd {
}
