// Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial, for builds and tests without
// the real SDK: preload answers adReceived (or failedToReceiveAd(204), no fill, when the zone id
// contains "nofill") on the main looper; show answers adDisplayed, videoPlaybackBegan, adClicked,
// userRewardVerified, videoPlaybackEnded(100, true) and adHidden, and uses the ad up.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

public class AppLovinIncentivizedInterstitial {
    private final String zoneId;
    private volatile AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId) {
        this.zoneId = zoneId;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    public void preload(AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId.contains("nofill")) {
                listener.failedToReceiveAd(204);
            } else {
                ad = new AppLovinAd(zoneId);
                listener.adReceived(ad);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        ad = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            displayListener.adDisplayed(shown);
            playbackListener.videoPlaybackBegan(shown);
            clickListener.adClicked(shown);
            rewardListener.userRewardVerified(shown, Collections.emptyMap());
            playbackListener.videoPlaybackEnded(shown, 100, true);
            displayListener.adHidden(shown);
        });
    }
}
