/*
 * Stand-in for the Verizon Ads SDK's InterstitialAd, for builds and tests without the real SDK:
 * show answers onShown, onClicked, the "onVideoComplete" event and onClosed, on the main looper
 * after the call returns.
 */
package com.verizon.ads.interstitialplacement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.verizon.ads.ErrorInfo;

import java.util.Collections;
import java.util.Map;

public class InterstitialAd {
    private final InterstitialAdListener listener;
    public volatile boolean destroyed;

    InterstitialAd(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Fires every event, a click included, on each call, even after destroy, unlike the real SDK.
     */
    public void show(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onShown(this);
            listener.onClicked(this);
            listener.onEvent(this, "standin", "onVideoComplete", Collections.emptyMap());
            listener.onClosed(this);
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public interface InterstitialAdListener {
        void onError(InterstitialAd interstitialAd, ErrorInfo errorInfo);

        void onShown(InterstitialAd interstitialAd);

        void onClosed(InterstitialAd interstitialAd);

        void onClicked(InterstitialAd interstitialAd);

        void onAdLeftApplication(InterstitialAd interstitialAd);

        void onEvent(InterstitialAd interstitialAd, String source, String eventId, Map<String, Object> arguments);
    }
}
