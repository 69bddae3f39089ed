// Stand-in for the Mintegral SDK's InterstitialVideoListener, for builds and tests without the
// real SDK.
package com.mintegral.msdk.interstitialvideo.out;

public interface InterstitialVideoListener {
    void onLoadSuccess(String unitId);

    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String error);

    void onAdShow();

    void onShowFail(String error);

    void onAdClose(boolean isCompleteView);

    void onVideoAdClicked(String unitId);

    void onVideoComplete(String unitId);

    void onEndcardShow(String unitId);

    void onAdCloseWithIVReward(boolean isComplete, int rewardAlertStatus);
}
