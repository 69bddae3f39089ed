/*
 * Stand-in for the marketplace bridge SDK's MarketplaceRewardedAd, for builds and tests without
 * the real SDK: show answers onShow, onClick, onReward and onClose on the main looper after the
 * call returns (nothing is drawn), and uses the ad up: a second show answers onShowError.
 */
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MarketplaceRewardedAd implements MarketplaceBridgeAd {
    public final String markup;
    private boolean shown;

    MarketplaceRewardedAd(String markup) {
        this.markup = markup;
    }

    public void show(Context context, MarketplaceRewardedDisplayEventsListener listener) {
        boolean usedUp = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (usedUp) {
                listener.onShowError(new MarketplaceAdShowError());
                return;
            }
            listener.onShow();
            listener.onClick();
            listener.onReward();
            listener.onClose();
        });
    }
}
