/*
 * Stand-in for the Unity Ads SDK's BannerView, for builds and tests without the real SDK: a
 * solid-coloured view; load answers onBannerLoaded, or onBannerFailedToLoad (NO_FILL) when the
 * placement id contains "nofill", on the main looper after the call returns; a tap on the view
 * answers onBannerClick.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    private final String placementId;
    private final UnityBannerSize size;
    private Listener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
        setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
        setOnClickListener(v -> listener.onBannerClick(this));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId.contains("nofill")) {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("No fill", BannerErrorCode.NO_FILL));
            } else {
                listener.onBannerLoaded(this);
            }
        });
    }

    /**
     * Only unhooks the tap here, unlike Unity Ads, which also releases the banner's resources.
     */
    public void destroy() {
        setOnClickListener(null);
    }

    public UnityBannerSize getSize() {
        return size;
    }

    /** Banner events; every method does nothing unless overridden. */
    public static class Listener {
        public void onBannerLoaded(BannerView bannerView) {
        }

        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
        }

        public void onBannerClick(BannerView bannerView) {
        }
    }
}
