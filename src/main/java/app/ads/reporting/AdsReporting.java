package app.ads.reporting;

import com.fyber.fairbid.internal.Constants;

import app.concurrent.EventBus;

/**
 * The bus of ad lifecycle events ({@link AdEvent.Base}) that the per-type consumers and the
 * tracking reporter listen to.
 */
public class AdsReporting {
    public final EventBus eventBus = new EventBus();

    /**
     * Tells the consumers at once that a fill of the placement is gone (it is being requested
     * again).
     */
    public static class AdReloadEvent extends AdEvent.ResultEvent {

        public AdReloadEvent(Constants.AdType adType, int placementId) {
            // Carries no future and immediate is true, so a consumer must not read placementFuture
            // from this event.
            super(adType, placementId, null, true);
        }
    }
}
