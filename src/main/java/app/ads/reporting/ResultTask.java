/*
 * Blocks on the request's future on the thread that runs the task; a failure is logged and counts
 * as no fill. The availability notice goes through the consumer's executor. A fill cancels any
 * pending automatic request. With no fill, when automatic requests are on for the ad type and none
 * is pending yet, a retry task is stored under the placement id and scheduled. The pending-id set
 * is what keeps a placement to a single automatic request in flight.
 */
package app.ads.reporting;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;

import java.util.concurrent.TimeUnit;

import app.concurrent.ListenableFuture;
import app.mediation.parser.PlacementResult;
import app.util.AdapterUtils;
import app.util.RetryTask;

/**
 * Runs when a request's result is in: tells the listener whether the placement is available and,
 * without a fill, books an automatic request when those are on.
 */
public class ResultTask implements Runnable {
    /**
     * First delay of an automatic request after no fill, in seconds.
     */
    public static final long AUTO_REQUEST_DELAY_SECONDS = 5L;

    public final AdEventConsumer<?> consumer;
    public final ListenableFuture<PlacementResult> future;
    public final int placementId;

    public ResultTask(AdEventConsumer<?> consumer, ListenableFuture<PlacementResult> future, int placementId) {
        this.consumer = consumer;
        this.future = future;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        PlacementResult result = null;
        try {
            // get() blocks until the result is in; any exception leaves result null.
            result = future.get();
        } catch (Exception e) {
            Logger.error("ResultTask - the request for placement " + placementId + " failed", e);
        }
        final boolean available = result != null && result.hasFill();
        // The availability notice runs on the consumer's executor, not on this thread.
        consumer.executor.execute(() -> consumer.notifyAvailability(placementId, available));

        if (available) {
            consumer.cancelAutoRequest(placementId);
        } else if (AdapterUtils.isAutoRequestEnabled(consumer.sdk, consumer.adType) && consumer.pendingIds.add(placementId)) {
            AutoRequestTask task = new AutoRequestTask(consumer, MediationManager.getInstance().contextRef.backgroundSignal,
                    consumer.executor, placementId);
            RetryTask retryTask = new RetryTask(task,
                    new RetryTask.Backoff(2.0, AUTO_REQUEST_DELAY_SECONDS, TimeUnit.SECONDS), consumer.scheduler);
            // Stored under the placement id before scheduling, so the retry task can be looked up
            // by that id.
            consumer.retryTasks.put(placementId, retryTask);
            retryTask.schedule();
        }
    }
}
