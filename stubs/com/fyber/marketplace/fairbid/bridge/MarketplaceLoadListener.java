/*
 * Stand-in for the marketplace bridge SDK's common load-listener shape, for builds and tests
 * without the real SDK: the answer to a load call (the three per-type listeners extend it).
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceLoadListener {
    void onAdLoaded(MarketplaceBridgeAd ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
