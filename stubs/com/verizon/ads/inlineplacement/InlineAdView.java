/*
 * Stand-in for the Verizon Ads SDK's InlineAdView, for builds and tests without the real SDK: a
 * solid-coloured banner view; a tap on it answers onClicked.
 */
package com.verizon.ads.inlineplacement;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.verizon.ads.ErrorInfo;

import java.util.Map;

/**
 * Built only within this package, as InlineAdFactory.load does; destroy merely removes the tap
 * handler, so later taps reach no listener.
 */
public class InlineAdView extends FrameLayout {
    private final AdSize adSize;

    InlineAdView(Context context, AdSize adSize, InlineAdListener listener) {
        super(context);
        this.adSize = adSize;
        setBackgroundColor(Color.rgb(0x3a, 0x10, 0x6e));
        setOnClickListener(v -> listener.onClicked(this));
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void destroy() {
        setOnClickListener(null);
    }

    public interface InlineAdListener {
        void onError(InlineAdView inlineAdView, ErrorInfo errorInfo);

        void onResized(InlineAdView inlineAdView);

        void onExpanded(InlineAdView inlineAdView);

        void onCollapsed(InlineAdView inlineAdView);

        void onClicked(InlineAdView inlineAdView);

        void onAdLeftApplication(InlineAdView inlineAdView);

        void onAdRefreshed(InlineAdView inlineAdView);

        void onEvent(InlineAdView inlineAdView, String source, String eventId, Map<String, Object> arguments);
    }
}
