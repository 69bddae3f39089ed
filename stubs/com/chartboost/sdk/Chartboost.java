// Stand-in for the Chartboost SDK's static Chartboost API, for builds and tests without the real
// SDK: every answer goes to the delegate set when the call was made, posted to the main looper
// after the call returns. Start answers didInitialize; a cache answers didCache* (or didFailToLoad*
// with NO_AD_FOUND when the location contains "nofill"); a show answers didDisplay*, didClick*,
// (rewarded: didCompleteRewardedVideo(location, 1)) and didDismiss*, and uses the cached ad up.
// The data-use consent passed in is kept in piDataUseConsent.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Chartboost {
    public enum CBMediation { CBMediationHeyZap }

    public enum CBFramework { CBFrameworkUnity, CBFrameworkAir, CBFrameworkCordova }

    public enum CBPIDataUseConsent { NO_BEHAVIORAL, YES_BEHAVIORAL, UNKNOWN }

    public static CBPIDataUseConsent piDataUseConsent;

    private static volatile ChartboostDelegate delegate;
    private static final Set<String> cachedInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> cachedRewardedVideos = ConcurrentHashMap.newKeySet();

    public static void startWithAppId(Context context, String appId, String appSignature) {
        ChartboostDelegate d = delegate;
        if (d != null) {
            post(d::didInitialize);
        }
    }

    public static void setMediation(CBMediation mediation, String version) {
    }

    public static void setFramework(CBFramework framework, String version) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        piDataUseConsent = consent;
    }

    public static String getSDKVersion() {
        return "8.0.0";
    }

    /**
     * shouldRequestInterstitial is never asked; Chartboost makes no request when it answers false.
     */
    public static void cacheInterstitial(String location) {
        ChartboostDelegate d = delegate;
        post(() -> {
            if (location.contains("nofill")) {
                d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            } else {
                cachedInterstitials.add(location);
                d.didCacheInterstitial(location);
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return cachedInterstitials.contains(location);
    }

    /**
     * shouldDisplayInterstitial is never asked here, unlike Chartboost, which skips the display
     * when it answers false.
     */
    public static void showInterstitial(String location) {
        ChartboostDelegate d = delegate;
        cachedInterstitials.remove(location);
        post(() -> {
            d.didDisplayInterstitial(location);
            d.didClickInterstitial(location);
            d.didDismissInterstitial(location);
        });
    }

    public static void cacheRewardedVideo(String location) {
        ChartboostDelegate d = delegate;
        post(() -> {
            if (location.contains("nofill")) {
                d.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            } else {
                cachedRewardedVideos.add(location);
                d.didCacheRewardedVideo(location);
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return cachedRewardedVideos.contains(location);
    }

    /**
     * Likewise shouldDisplayRewardedVideo is never asked.
     */
    public static void showRewardedVideo(String location) {
        ChartboostDelegate d = delegate;
        cachedRewardedVideos.remove(location);
        post(() -> {
            d.didDisplayRewardedVideo(location);
            d.didClickRewardedVideo(location);
            d.didCompleteRewardedVideo(location, 1);
            d.didDismissRewardedVideo(location);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
