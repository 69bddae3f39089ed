// Stand-in for the Mintegral SDK's RewardVideoListener, for builds and tests without the real SDK.
package com.mintegral.msdk.out;

public interface RewardVideoListener {
    void onLoadSuccess(String unitId);

    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String error);

    void onAdShow();

    void onShowFail(String error);

    void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);

    void onVideoAdClicked(String unitId);

    void onVideoComplete(String unitId);

    void onEndcardShow(String unitId);
}
