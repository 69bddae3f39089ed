/*
 * Stand-in for the marketplace bridge SDK's MarketplaceBannerListener, for builds and tests without
 * the real SDK: the answer to MarketplaceBridge.loadBannerAd.
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBannerListener extends MarketplaceLoadListener {
}
