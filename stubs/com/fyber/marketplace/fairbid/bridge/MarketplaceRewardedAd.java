/*
 * Stand-in for the marketplace bridge SDK's MarketplaceRewardedAd, for builds and tests without
 * the real SDK: show answers onShow, onClick, onReward and onClose on the main looper after the
 * call returns (nothing is drawn).
 */
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MarketplaceRewardedAd implements MarketplaceBridgeAd {
    public final String markup;

    MarketplaceRewardedAd(String markup) {
        this.markup = markup;
    }

    public void show(Context context, MarketplaceRewardedDisplayEventsListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onShow();
            listener.onClick();
            listener.onReward();
            listener.onClose();
        });
    }
}
