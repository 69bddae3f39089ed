/*
 * Stand-in for the marketplace bridge SDK's MarketplaceBannerDisplayEventsListener, for builds and
 * tests without the real SDK: the display events of a banner.
 */
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBannerDisplayEventsListener {
    void onClick();

    void onShow();

    void onSizeChange(int width, int height);
}
