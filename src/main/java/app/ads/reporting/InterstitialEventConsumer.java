/*
 * Binds the shared consumer logic to interstitial ads, with the ad type fixed to INTERSTITIAL.
 * Each notify hook forwards to the InterstitialListener in the inherited reference, passing the
 * placement id as a decimal string. Every hook does nothing while no listener is set.
 */
package app.ads.reporting;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.internal.Constants;

import app.concurrent.EventBus;
import mediation.waterfall.AdTypeCounter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class InterstitialEventConsumer extends AdEventConsumer<InterstitialListener> {

    public InterstitialEventConsumer(FairBid.Settings sdk, ScheduledExecutorService scheduler, EventBus eventSource,
                                     ExecutorService executor, AdTypeCounter dataSource) {
        super(Constants.AdType.INTERSTITIAL, sdk, scheduler, eventSource, executor,
                dataSource);
    }

    @Override
    public void notifyShowFailure(int placementId, @NonNull ImpressionData impressionData) {
        // Read once into a local, so the null check and the call cannot see different listeners if
        // the reference changes concurrently.
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            // For example, placement id 1234 reaches the listener as "1234", together with the
            // impression data built by the base class.
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public void notifyShow(int placementId, @NonNull ImpressionData impressionData) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public void notifyRequestStart(int placementId) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    @Override
    public void notifyAvailability(int placementId, boolean available) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            // One hook maps to two listener methods: true calls onAvailable, false calls
            // onUnavailable.
            if (available) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

    @Override
    public void notifyHide(int placementId) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    public void notifyClick(int placementId) {
        InterstitialListener listener = this.listener.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }
}
