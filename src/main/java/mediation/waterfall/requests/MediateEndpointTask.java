package mediation.waterfall.requests;

import com.fyber.fairbid.mediation.config.MediateEndpointRequester;

/**
 * One call to the mediation endpoint; it throws when no configuration arrives, so that the
 * RetryTask running it tries again later.
 */
public class MediateEndpointTask implements Runnable {
    public final MediateEndpointRequester requester;

    public MediateEndpointTask(MediateEndpointRequester requester) {
        this.requester = requester;
    }

    @Override
    public void run() {
        // Any exception from the requester escapes run uncaught; that failure is what triggers the
        // retry.
        requester.fetchConfiguration();
    }
}
