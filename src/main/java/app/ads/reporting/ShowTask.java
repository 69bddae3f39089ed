/*
 * Stores a consumer, a placement id and impression data when constructed, so the show-failure call
 * can be passed around as a Runnable and run later.
 */
package app.ads.reporting;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * Tells the listener that a show failed.
 */
public class ShowTask implements Runnable {
    public final AdEventConsumer<?> consumer;
    public final int placementId;
    public final ImpressionData impressionData;

    public ShowTask(AdEventConsumer<?> consumer, int placementId, ImpressionData impressionData) {
        this.consumer = consumer;
        this.placementId = placementId;
        this.impressionData = impressionData;
    }

    @Override
    public void run() {
        // Each run makes the call again. For a BannerEventConsumer the call does nothing, because
        // that override is empty.
        consumer.notifyShowFailure(placementId, impressionData);
    }
}
