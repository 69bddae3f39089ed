package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * Banner events for one placement; the placement id arrives as a decimal string.
 */
public interface BannerListener {
    void onRequestStart(String placementId);

    void onLoad(String placementId);

    void onError(String placementId, BannerError error);

    void onClick(String placementId);

    /**
     * Unlike the interstitial and rewarded listeners, these parameters declare no nullness.
     */
    void onShow(String placementId, ImpressionData impressionData);
}
