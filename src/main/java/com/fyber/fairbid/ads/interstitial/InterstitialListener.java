package com.fyber.fairbid.ads.interstitial;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * Publisher callbacks for interstitial placements; the placement id is given as a decimal string.
 */
public interface InterstitialListener {

    /**
     * These are the rewarded callbacks without onCompletion. Keep the two interfaces in step.
     */
    void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData);

    /**
     * Impression data comes even when the show failed.
     */
    void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData);

    void onRequestStart(@NonNull String placementId);

    void onAvailable(@NonNull String placementId);

    void onUnavailable(@NonNull String placementId);

    void onHide(@NonNull String placementId);

    void onClick(@NonNull String placementId);
}
