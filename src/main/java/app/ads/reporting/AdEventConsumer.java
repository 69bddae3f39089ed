/*
 * Routes lifecycle events for one ad type to per-type callbacks. onEvent drops events of other ad
 * types. It hands result, display and request-start events to tasks on the executor, or to the
 * scheduler once a pending placement result completes. Displays that are not shown directly go
 * through observeDisplay, which attaches listeners to the AdDisplay futures so show, hide and
 * click callbacks fire later. Subclasses supply the notify hooks and read their target from the
 * shared listener reference. Per-placement retry tasks follow the pause signal and can be dropped
 * with cancelAutoRequest.
 */
package app.ads.reporting;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;

import app.concurrent.EventBus;
import app.concurrent.ListenableFuture;
import app.impression.FallbackImpressionData;
import app.impression.ImpressionDataImpl;
import app.mediation.parser.PlacementResult;
import app.util.RetryTask;
import mediation.waterfall.AdTypeCounter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdEventConsumer<V> implements EventStream.EventListener, PauseSignal.Listener {

    public final FairBid.Settings sdk;

    public final ScheduledExecutorService scheduler;

    public final Constants.AdType adType;

    public final Executor executor;

    /**
     * Placement ids with an outstanding automatic request; AutoRequestTask and cancelAutoRequest
     * both remove ids, so the set is synchronized.
     */
    public final Set<Integer> pendingIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * At most one retry task per placement id; the pause callbacks walk all entries.
     */
    public final Map<Integer, RetryTask> retryTasks = new ConcurrentHashMap();

    public final EventBus eventSource;
    /**
     * Passed into each impression-data build here, so fallback data can carry the per-type count.
     */
    public AdTypeCounter dataSource;

    /**
     * The user callback; subclasses read it once per notification and skip the call while it is
     * null.
     */
    public final AtomicReference<V> listener = new AtomicReference();

    public AdEventConsumer(Constants.AdType adType,
                           FairBid.Settings sdk, ScheduledExecutorService scheduler, EventBus eventSource, Executor executor,
                           AdTypeCounter dataSource) {
        this.adType = adType;
        this.sdk = sdk;
        this.scheduler = scheduler;
        this.eventSource = eventSource;
        this.dataSource = dataSource;
        eventSource.register(this);
        this.executor = executor;
    }

    @Override
    public void onEvent(Object event) {
        AdEvent.Base base = (AdEvent.Base) event;

        // Events for other ad types are ignored; for example, an interstitial consumer returns
        // here for a rewarded event.
        if (base.adType != adType) {
            return;
        }

        // kinds: 0 = result, 1 = display, 2 = request start
        if (base.getKind() == 0) {
            AdEvent.ResultEvent result = (AdEvent.ResultEvent) base;

            // An immediate result needs no waiting, so it runs now on the executor. Otherwise the
            // task waits on the placement future and runs on the scheduler when that future
            // completes.
            if (result.immediate) {
                executor.execute(new ImmediateResultTask(this, base.placementId));
            } else {
                ListenableFuture<PlacementResult> placementFuture = result.placementFuture;
                placementFuture.addListener(new ResultTask(this, placementFuture, base.placementId), scheduler);
            }
        } else if (base.getKind() == 1) {
            AdEvent.DisplayEvent display = (AdEvent.DisplayEvent) base;
            // Directly shown ads get ShowTask at once, with impression data built with
            // useEcpmValues false, so the price passed is 0.0.
            if (display.shownDirectly) {
                final ImpressionData data = buildImpressionData(display, dataSource, false);
                executor.execute(new ShowTask(this, base.placementId, data));
            } else {
                observeDisplay(display);
            }
        } else if (base.getKind() == 2) {
            executor.execute(new RequestStartTask(this, base.placementId));
        }
    }

    /**
     * Every retry task, whichever placement it belongs to, is resumed and then scheduled again.
     */
    @Override
    public void onResume(PauseSignal signal) {
        for (RetryTask retryTask : retryTasks.values()) {
            retryTask.resume();
            retryTask.schedule();
        }
    }

    /**
     * A second call, or one for an unknown id, finds nothing to reset and leaves the set
     * unchanged.
     */
    public void cancelAutoRequest(int placementId) {
        RetryTask task = retryTasks.remove(placementId);

        if (task != null) {
            Logger.debug("Cancelling automatic request for " + adType + " - " + placementId);
            task.reset();
        }

        pendingIds.remove(placementId);
    }

    public void observeDisplay(@NonNull final AdEvent.DisplayEvent event) {
        // not the default case -> listen for show
        final AdDisplay adDisplay = event.adDisplay;
        final int placementId = event.placementId;

        // When the displayed future completes with true, RequestCompleteTask waits on the
        // request's impression listener. A false or null value builds unpriced impression data and
        // runs ShowTask directly.
        adDisplay.adDisplayedListener.addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(Object o, Throwable throwable) {
                Boolean result = (Boolean) o;
                if (result != null && result) {
                    event.request.impressionListener.addListener(new RequestCompleteTask(AdEventConsumer.this, event), executor);
                } else {
                    ImpressionData data = buildImpressionData(event, dataSource, false);
                    executor.execute(new ShowTask(AdEventConsumer.this, placementId, data));
                }
            }
        }, executor);
        adDisplay.closeListener.listeners.add(new Runnable() {
            @Override
            public void run() {
                notifyHide(placementId);
            }
        }, executor);
        adDisplay.clickEventStream.firstEventFuture.listeners.add(new Runnable() {
            @Override
            public void run() {
                notifyClick(placementId);
            }
        }, executor);
    }

    /**
     * Priced impression data is used only when useEcpmValues is true. Without a fill result, or if
     * reading it throws NullPointerException (for example a null placementResult), this returns
     * fallback data. That data is built from the ad type's placement type and the data source's
     * count for that type.
     */
    @NonNull
    public static ImpressionData buildImpressionData(@NonNull AdEvent.DisplayEvent display, @NonNull AdTypeCounter dataSource, boolean useEcpmValues) {
        try {
            NetworkResult networkResult = display.placementResult.fillResult;
            if (networkResult != null) {
                if (useEcpmValues) {
                    return ImpressionDataImpl.create(networkResult, networkResult.getPricingValue(), dataSource);
                } else {
                    return ImpressionDataImpl.create(networkResult, 0.0, dataSource);
                }
            }
        } catch (NullPointerException e) {
            Logger.error("BaseLifecycleEventConsumer - There was a problem retrieving the Impression Data because the ad has to be requested beforehand", e);

        }
        return new FallbackImpressionData(display.adType.getPlacementType(), dataSource.getCount(display.adType));
    }

    /**
     * Resets each retry task but keeps it in the map, so onResume can restart it.
     */
    @Override
    public void onPause(PauseSignal signal) {
        for (Map.Entry<Integer, RetryTask> entry : retryTasks.entrySet()) {
            Logger.debug(String.format(Locale.ENGLISH, "Resetting retry interval for placement %d adtype %s", entry.getKey(), adType));
            entry.getValue().reset();
        }
    }

    public abstract void notifyShowFailure(int placementId, @NonNull ImpressionData data);

    public abstract void notifyShow(int placementId, @NonNull ImpressionData data);

    public abstract void notifyRequestStart(int placementId);

    public abstract void notifyAvailability(int placementId, boolean available);

    public abstract void notifyHide(int placementId);

    public abstract void notifyClick(int placementId);
}
