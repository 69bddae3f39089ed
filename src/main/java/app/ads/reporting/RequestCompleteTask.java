package app.ads.reporting;

import com.fyber.fairbid.common.concurrency.SettableFuture;

/**
 * Runs once the shown ad's impression is settled and tells the listener of the show, with priced
 * impression data.
 */
public class RequestCompleteTask implements SettableFuture.Listener<Boolean> {
    public final AdEventConsumer<?> consumer;
    public final AdEvent.DisplayEvent event;

    public RequestCompleteTask(AdEventConsumer<?> consumer, AdEvent.DisplayEvent event) {
        this.consumer = consumer;
        this.event = event;
    }

    @Override
    public void onComplete(Boolean impressionRecorded, Throwable throwable) {
        // impressionRecorded and throwable are ignored, so the listener hears of the show even
        // when the impression future failed.
        consumer.notifyShow(event.placementId, AdEventConsumer.buildImpressionData(event, consumer.dataSource, true));
    }
}
