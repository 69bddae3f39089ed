/*
 * Stand-in for the marketplace bridge SDK's MarketplaceInterstitialListener, for builds and tests without
 * the real SDK: the answer to MarketplaceBridge.loadInterstitialAd.
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceInterstitialListener extends MarketplaceLoadListener {
}
