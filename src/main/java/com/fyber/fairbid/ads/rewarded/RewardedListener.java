package com.fyber.fairbid.ads.rewarded;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * Publisher callbacks for rewarded placements: the interstitial ones plus the completion of the
 * rewarded view. The placement id is given as a decimal string.
 */
public interface RewardedListener {

    void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData);

    void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData);

    void onRequestStart(@NonNull String placementId);

    void onAvailable(@NonNull String placementId);

    void onUnavailable(@NonNull String placementId);

    void onHide(@NonNull String placementId);

    void onClick(@NonNull String placementId);

    /**
     * Reports the end of the rewarded view. userRewarded says whether the user earned the reward.
     */
    void onCompletion(@NonNull String placementId, boolean userRewarded);
}
