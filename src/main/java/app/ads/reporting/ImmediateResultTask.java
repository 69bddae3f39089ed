/*
 * Checks right away whether the placement holds a fill that is still ready to show. With no
 * current configuration it reports unavailable; otherwise it asks the manager for a ready fill by
 * the consumer's ad type and placement id. The answer goes straight to notifyAvailability on the
 * thread that runs this task.
 */
package app.ads.reporting;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediationConfig;

/**
 * Tells the listener at once whether the placement holds a fill that is still ready to show.
 */
public class ImmediateResultTask implements Runnable {
    public final AdEventConsumer<?> consumer;
    public final int placementId;

    public ImmediateResultTask(AdEventConsumer<?> consumer, int placementId) {
        this.consumer = consumer;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        MediationManager manager = MediationManager.getInstance();
        MediationConfig config = manager.mediateEndpointRequester.currentConfig();
        // A missing configuration counts as unavailable, with no wait for one to arrive.
        boolean available = config != null
                && manager.hasReadyFill(config.getMediateResponseParser(), consumer.adType, placementId);
        consumer.notifyAvailability(placementId, available);
    }
}
