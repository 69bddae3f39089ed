// Stand-in for the ironSource SDK's static IronSource API (demand-only mode), for builds and tests
// without the real SDK: init does nothing and succeeds; every answer goes to the listener set when
// the call was made, posted to the main looper after the call returns. A load answers ready/load
// success (or load failed with error 509, no fill, when the instance id contains "nofill"); a show
// answers opened, clicked, (rewarded: rewarded) and closed, and uses the loaded ad up. The consent
// passed to setConsent is kept in consent.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    public static Boolean consent;

    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> availableRewardedVideos = ConcurrentHashMap.newKeySet();

    public static void onResume(Activity activity) {
    }

    public static void setMediationType(String mediationType) {
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        post(() -> {
            if (instanceId.contains("nofill")) {
                listener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
            } else {
                readyInterstitials.add(instanceId);
                listener.onInterstitialAdReady(instanceId);
            }
        });
    }

    /**
     * Answered as opened even when nothing was loaded for the instance id, unlike ironSource,
     * which reports a show failure then.
     */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        readyInterstitials.remove(instanceId);
        post(() -> {
            listener.onInterstitialAdOpened(instanceId);
            listener.onInterstitialAdClicked(instanceId);
            listener.onInterstitialAdClosed(instanceId);
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return availableRewardedVideos.contains(instanceId);
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        post(() -> {
            if (instanceId.contains("nofill")) {
                listener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
            } else {
                availableRewardedVideos.add(instanceId);
                listener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    /**
     * Likewise for a rewarded video that was never loaded.
     */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        availableRewardedVideos.remove(instanceId);
        post(() -> {
            listener.onRewardedVideoAdOpened(instanceId);
            listener.onRewardedVideoAdClicked(instanceId);
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
