/*
 * Listens for a placement request's completion and swaps the future stored in the parser's
 * pendingRequests under this ad type and placement id for the new one. If the replaced future held
 * a fill, it sends an analytics event carrying how long that older result had existed, in
 * milliseconds.
 */
package app.mediation.parser;

import android.util.Pair;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;

/**
 * Corresponding Callback for the Result Age Tracking
 *
 * @see PlacementResult
 */
public class ResultAgeCallback implements SettableFuture.Listener<PlacementResult> {

    public final int placementId;
    public final Constants.AdType adType;
    public final SettableFuture<PlacementResult> future;
    public final MediationResponseParser parser;

    public ResultAgeCallback(MediationResponseParser parser,
                             Constants.AdType adType, int placementId,
                             SettableFuture<PlacementResult> future) {
        this.parser = parser;
        this.placementId = placementId;
        this.adType = adType;
        this.future = future;
    }

    @Override
    public void onComplete(PlacementResult result, Throwable throwable) {
        Pair<Constants.AdType, Integer> key = Pair.create(adType, placementId);
        // Removed unconditionally, so a null result or a banner request leaves no entry behind.
        SettableFuture<PlacementResult> oldResult = parser.pendingRequests.remove(key);
        // Banner results are never stored, so getFuture always returns null for banners.
        if (result != null && !Constants.AdType.BANNER.equals(adType)) {
            parser.pendingRequests.put(key, future);

            if (oldResult != null) {
                try {
                    PlacementResult placementResult = oldResult.get();
                    if (placementResult.hasFill()) {
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                        // Age is now minus the old result's startTime, e.g. a start 3000 ms ago
                        // gives 3000; any exception from get or the tracker is logged and
                        // swallowed.
                        long age = System.currentTimeMillis() - placementResult.startTime;
                        AnalyticsEvent event = tracker.withRequestParams(tracker.eventFactory.createEvent(2210, 1), placementResult);
                        event.customParams.put("age", age);
                        tracker.eventSender.send(event);
                    }
                } catch (Exception e) {
                    Logger.error("Unexpected problem happened", e);
                }
            }
        }
    }
}
