/*
 * Stand-in for the marketplace bridge SDK's MarketplaceRewardedDisplayEventsListener, for builds
 * and tests without the real SDK: the display events of a rewarded ad.
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceRewardedDisplayEventsListener {
    void onClick();

    void onClose();

    void onReward();

    void onShow();

    void onShowError(MarketplaceAdShowError error);
}
