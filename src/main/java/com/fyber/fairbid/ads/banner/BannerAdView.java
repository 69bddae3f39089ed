package com.fyber.fairbid.ads.banner;

import android.app.Activity;

import app.banner.BannerView;

/**
 * The banner view created for a placement by the banner registry.
 */
public class BannerAdView extends BannerView {

    public BannerAdView(Activity activity, int placementId) {
        // The int placement id reaches the listener as a decimal string.
        super(activity, placementId);
    }

    /**
     * Hands over the options object itself: load writes the requested size into it and the
     * placement reads it from there.
     */
    public void setBannerOptions(BannerOptions options) {
        setInternalBannerOptions(options.internalOptions);
    }

    public void setBannerListener(BannerListener listener) {
        // Replaces any listener set before.
        this.listener = listener;
    }
}
