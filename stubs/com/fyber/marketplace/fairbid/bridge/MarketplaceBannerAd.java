/*
 * Stand-in for the marketplace bridge SDK's MarketplaceBannerAd, for builds and tests without the
 * real SDK: showInView adds a solid-coloured 320x50 dp view to the container and answers onShow; a
 * tap on the view answers onClick. It never resizes, so onSizeChange is never called.
 */
package com.fyber.marketplace.fairbid.bridge;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class MarketplaceBannerAd implements MarketplaceBridgeAd {
    public final String markup;
    private View view;

    MarketplaceBannerAd(String markup) {
        this.markup = markup;
    }

    /** Called on the UI thread. */
    public void showInView(ViewGroup container, MarketplaceBannerDisplayEventsListener listener) {
        view = new View(container.getContext());
        view.setBackgroundColor(Color.rgb(0x0b, 0x6e, 0x4f));
        view.setOnClickListener(v -> listener.onClick());
        container.addView(view, new ViewGroup.LayoutParams(getAdWidth(), getAdHeight()));
        listener.onShow();
    }

    public void destroy() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Width in pixels (320 dp). */
    public int getAdWidth() {
        return Math.round(320 * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Height in pixels (50 dp). */
    public int getAdHeight() {
        return Math.round(50 * Resources.getSystem().getDisplayMetrics().density);
    }

    public boolean canRefresh() {
        return true;
    }
}
