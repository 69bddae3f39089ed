/*
 * Stand-in for the Verizon Ads SDK's InterstitialAdFactory, for builds and tests without the real
 * SDK: load answers onLoaded with an InterstitialAd stand-in, or onError when the placement id
 * contains "nofill", on the main looper after the call returns.
 */
package com.verizon.ads.interstitialplacement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.verizon.ads.ErrorInfo;
import com.verizon.ads.RequestMetadata;

public class InterstitialAdFactory {
    private final String placementId;
    private final InterstitialAdFactoryListener listener;
    public RequestMetadata requestMetadata;

    public InterstitialAdFactory(Context context, String placementId, InterstitialAdFactoryListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setRequestMetaData(RequestMetadata requestMetadata) {
        this.requestMetadata = requestMetadata;
    }

    /**
     * Ignores requestMetadata and sends no request: only a placement id containing "nofill" fails,
     * unlike the real SDK.
     */
    public void load(InterstitialAd.InterstitialAdListener adListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId.contains("nofill")) {
                listener.onError(this, new ErrorInfo("No fill", 0));
            } else {
                listener.onLoaded(this, new InterstitialAd(adListener));
            }
        });
    }

    public interface InterstitialAdFactoryListener {
        void onLoaded(InterstitialAdFactory factory, InterstitialAd interstitialAd);

        void onError(InterstitialAdFactory factory, ErrorInfo errorInfo);

        void onCacheLoaded(InterstitialAdFactory factory, int numRequested, int numReceived);

        void onCacheUpdated(InterstitialAdFactory factory, int cacheSize);
    }
}
