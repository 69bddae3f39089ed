package app.ads.reporting;

/**
 * Tells the listener that a request for the placement has started.
 */
public class RequestStartTask implements Runnable {
    public final AdEventConsumer<?> consumer;
    public final int placementId;

    public RequestStartTask(AdEventConsumer<?> consumer, int placementId) {
        this.consumer = consumer;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        // Only the placement id is passed; the ad type is the consumer's own.
        consumer.notifyRequestStart(placementId);
    }
}
