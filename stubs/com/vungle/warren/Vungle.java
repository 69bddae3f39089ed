/*
 * Stand-in for the Vungle SDK's Vungle class, for builds and tests without the real SDK: init
 * always succeeds; loadAd answers onAdLoad, or onError when the placement id contains "nofill";
 * playAd answers onAdStart then onAdEnd (completed, clicked). All answers come on the main looper
 * after the call returns. The consent given is kept in static fields.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

public class Vungle {
    public static volatile boolean initialized;
    public static volatile Consent consent;
    public static volatile String consentMessageVersion;

    public enum Consent { OPTED_IN, OPTED_OUT }

    public static void init(String appId, Context context, InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            callback.onSuccess();
        });
    }

    /** True once init has succeeded. */
    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId.contains("nofill")) {
                callback.onError(placementId, new VungleException("No fill"));
            } else {
                callback.onAdLoad(placementId);
            }
        });
    }

    /**
     * Plays without init or loadAd and ignores config, unlike the real SDK, which answers onError
     * for an unloaded placement.
     */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, true, true);
        });
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }
}
