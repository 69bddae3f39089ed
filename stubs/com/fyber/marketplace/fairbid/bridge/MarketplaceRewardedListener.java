/*
 * Stand-in for the marketplace bridge SDK's MarketplaceRewardedListener, for builds and tests without
 * the real SDK: the answer to MarketplaceBridge.loadRewardedAd.
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceRewardedListener extends MarketplaceLoadListener {
}
