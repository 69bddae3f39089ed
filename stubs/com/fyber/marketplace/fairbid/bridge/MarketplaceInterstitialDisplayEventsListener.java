/*
 * Stand-in for the marketplace bridge SDK's MarketplaceInterstitialDisplayEventsListener, for
 * builds and tests without the real SDK: the display events of an interstitial.
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceInterstitialDisplayEventsListener {
    void onClick();

    void onClose();

    void onShow();

    void onShowError(MarketplaceAdShowError error);
}
