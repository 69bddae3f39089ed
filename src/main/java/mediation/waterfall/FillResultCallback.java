/*
 * Reacts to whether a shown ad reported being displayed. On TRUE it starts a retried
 * mediate-endpoint task, bumps the per-ad-type tracker, records the impression in the requester's
 * store and the parser's frequency-cap checker, and tells the request whether the store holds
 * impressions; banner refresh requests also send a refresh-interval analytics event. Otherwise, if
 * auto-request is on for the ad type, it reloads unready fills and re-requests with an automatic
 * copy.
 */
package mediation.waterfall;

import app.mediation.parser.MediationResponseParser;
import app.util.AdapterUtils;
import app.util.RetryTask;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import mediation.waterfall.requests.MediateEndpointTask;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class FillResultCallback implements SettableFuture.Listener {
    public final WaterfallResultCallback owner;
    public final NetworkResult networkResult;
    public final MediationRequest request;
    public final MediationResponseParser parser;

    public FillResultCallback(WaterfallResultCallback owner, NetworkResult networkResult,
                       MediationRequest request, MediationResponseParser parser) {
        this.owner = owner;
        this.networkResult = networkResult;
        this.request = request;
        this.parser = parser;
    }

    @Override
    public void onComplete(Object value, Throwable throwable) {
        // Only an exact TRUE counts as displayed; FALSE, null or any other value falls to the
        // auto-request branch, and the throwable is never inspected.
        if ((Boolean) value == Boolean.TRUE) {
            MediateEndpointRequester mediateEndpointRequester = owner.manager.mediateEndpointRequester;
            // Runs through RetryTask on the requester's executor, using the backoff given here.
            new RetryTask(new MediateEndpointTask(mediateEndpointRequester), new RetryTask.Backoff(2.0, 4L, TimeUnit.SECONDS),
                    mediateEndpointRequester.executorService).start();

            //this will count the impressions per different adTypes
            owner.manager.adTypeOrdinalTracker.increment(owner.adType);
            //record the impression for this placement and network, then look up the stored ones
            mediateEndpointRequester.impressionsStore.addImpression(owner.placementIndex, networkResult.getNetwork().adUnitId, networkResult.getNetwork().id);
            parser.frequencyCapChecker.record(2, networkResult.getNetwork().id, System.currentTimeMillis());
            // The lookup runs after addImpression, so it reads the store once this impression is
            // in it; any count above zero makes hasImpressions true.
            long numOfImps = owner.manager.mediateEndpointRequester.impressionsStore.getImpressions(owner.placementIndex,
                    networkResult.getNetwork().adUnitId, networkResult.getNetwork().id);
            boolean hasImpressions = numOfImps > 0L;
            //tell the request whether impressions were recorded
            request.impressionListener.set(hasImpressions);

            // Only banner refresh requests report the refresh interval event.
            if (request.refresh && Constants.AdType.BANNER == owner.adType) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                // The event is filled from the request and the winning network before sending, and
                // the interval goes in exactly as the request holds it.
                AnalyticsEvent event = tracker.eventFactory.createEvent(2420, 1);
                event.adRequestParams = tracker.createAdRequestParams(request);
                event.instanceParams = tracker.toInstanceParams(networkResult.getNetwork());
                Integer refreshInterval = request.refreshInterval;
                event.customParams.put("refresh_interval", refreshInterval);
                tracker.eventSender.send(event);
            }
        } else if (AdapterUtils.isAutoRequestEnabled(owner.manager.adsConfig, owner.adType)) {
            MediationManager manager = owner.manager;
            MediationResponseParser parser = this.parser;
            Constants.AdType adType = owner.adType;
            try {
                // A failure here is only logged, so the re-request below still runs.
                parser.reloadUnreadyFills(adType, manager.adLifecycleEventStream);
            } catch (ExecutionException | InterruptedException e) {
                Logger.error("Could not report invalidated fills", e);
            }

            // Work on a copy so the completed request stays unchanged; automatic marks it as an
            // automatic re-request.
            MediationRequest newRequest = new MediationRequest(request);
            newRequest.automatic = true;

            // Resubmits the automatic copy through the same manager that ran the original request.
            owner.manager.request(newRequest);
        }
    }
}
