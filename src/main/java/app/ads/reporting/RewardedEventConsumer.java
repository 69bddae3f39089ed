/*
 * Rewarded counterpart of the interstitial consumer, with the ad type fixed to REWARDED. Each
 * notify hook forwards to the RewardedListener in the inherited reference, passing the placement
 * id as a decimal string, and does nothing while the reference is null. observeDisplay is extended
 * so the reward future also reports completion.
 */
package app.ads.reporting;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;

import app.concurrent.EventBus;
import mediation.waterfall.AdTypeCounter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class RewardedEventConsumer extends AdEventConsumer<RewardedListener> {

    public RewardedEventConsumer(FairBid.Settings sdk, ScheduledExecutorService scheduler, EventBus eventSource,
                                 ExecutorService executor, AdTypeCounter dataSource) {
        super(Constants.AdType.REWARDED, sdk, scheduler, eventSource, executor,
                dataSource);
    }

    @Override
    public void notifyShowFailure(int placementId, @NonNull ImpressionData impressionData) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public void notifyShow(int placementId, @NonNull ImpressionData impressionData) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public void notifyRequestStart(int placementId) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    @Override
    public void notifyAvailability(int placementId, boolean available) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            if (available) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

    @Override
    public void notifyHide(int placementId) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    public void notifyClick(int placementId) {
        RewardedListener listener = this.listener.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    @Override
    public void observeDisplay(@NonNull AdEvent.DisplayEvent event) {
        // The base show, hide and click listeners are attached first; the reward listener is added
        // on top and runs on the same executor.
        super.observeDisplay(event);

        final int placementId = event.placementId;

        event.adDisplay.rewardListener.addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(Object o, Throwable throwable) {
                // A null value counts as false, so onCompletion receives true only when the
                // future's value is true; the throwable is not inspected.
                Boolean value = (Boolean) o;
                boolean success = value != null && value;
                // The listener is read when the reward completes, not when the display started, so
                // a listener set in between receives the call.
                RewardedListener listener = RewardedEventConsumer.this.listener.get();
                if (listener != null) {
                    listener.onCompletion(Integer.toString(placementId), success);
                }
            }
        }, executor);
    }
}
