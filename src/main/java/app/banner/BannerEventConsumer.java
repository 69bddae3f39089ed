/*
 * Each forwarding callback reads the listener held by the AdEventConsumer base and returns quietly
 * when none is set. It passes the placement id as a decimal string, so 42 reaches the listener as
 * "42". The three remaining callbacks are empty overrides.
 */
package app.banner;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.internal.Constants;

import app.ads.reporting.AdEventConsumer;
import app.concurrent.EventBus;
import mediation.waterfall.AdTypeCounter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Forwards banner lifecycle events (request start, show with impression data, click) to the
 * registered BannerListener. Loads and errors reach it from the banner holders; banners have no
 * availability, hide or show-failure callback.
 */
public class BannerEventConsumer extends AdEventConsumer<BannerListener> {

    public BannerEventConsumer(FairBid.Settings sdk, ScheduledExecutorService scheduler, EventBus eventSource,
                               ExecutorService executor, AdTypeCounter dataSource) {
        // Fixes the ad type to BANNER. The other arguments go to the base class unchanged.
        super(Constants.AdType.BANNER, sdk, scheduler, eventSource, executor, dataSource);
    }

    /**
     * Empty, so a ShowTask run for a banner placement has no visible effect.
     */
    @Override
    public void notifyShowFailure(int placementId, @NonNull ImpressionData impressionData) {
    }

    @Override
    public void notifyShow(int placementId, @NonNull ImpressionData impressionData) {
        // Read once into a local, so the null check and the call use the same listener even if the
        // stored reference changes in between.
        BannerListener listener = this.listener.get();
        if (listener != null) {
            // The impression data is passed through unchanged, so the listener gets the same
            // object the caller supplied.
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public void notifyRequestStart(int placementId) {
        BannerListener listener = this.listener.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    @Override
    public void notifyAvailability(int placementId, boolean available) {
    }

    @Override
    public void notifyHide(int placementId) {
    }

    @Override
    public void notifyClick(int placementId) {
        // Same pattern as notifyShow, with no impression data because a click carries only the
        // placement.
        BannerListener listener = this.listener.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }
}
