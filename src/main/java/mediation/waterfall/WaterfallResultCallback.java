/*
 * Handles the completion of a waterfall future for one ad type and placement. A failure is logged
 * and sent as a request-error display event on the manager's lifecycle stream. A result with a
 * fill is shown through the winning network's adapter, its streams and listeners are wired to the
 * request, and follow-ups are attached: FillResultCallback for the displayed outcome,
 * DisplayTimeoutCallback for the display timeout, and ForcedRefreshTask on close when auto-request
 * is on. A result without a fill reports a no-fill error unless the request was cancelled.
 */
package mediation.waterfall;

import app.concurrent.FutureTimeouts;
import app.concurrent.ListenableFuture;
import app.events.EventStreamForwarder;
import app.mediation.parser.MediationResponseParser;
import app.mediation.parser.PlacementResult;
import app.util.AdapterUtils;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.ads.reporting.AdEvent;

import android.util.Pair;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WaterfallResultCallback extends FutureTimeouts.Callback {

    public final Constants.AdType adType;

    public final MediationConfig config;

    public final MediationManager manager;

    public final int placementIndex;

    /**
     * Copied into the result's endTime when the waterfall succeeds.
     */
    public final long requestTime;

    /**
     * When non-null, replaces the request's rewarded options before the show.
     */
    public final RewardedOptions rewardedOptions;

    public WaterfallResultCallback(
            MediationManager manager,
            ListenableFuture future,
            MediationConfig config,
            Constants.AdType adType,
            int placementIndex,
            long requestTime,
            RewardedOptions rewardedOptions) {
        super(future);

        this.manager = manager;
        this.config = config;
        this.adType = adType;
        this.placementIndex = placementIndex;
        this.requestTime = requestTime;
        this.rewardedOptions = rewardedOptions;
    }

    @Override
    public void onComplete(Object value, Exception throwable) {
        // On the failure path result is never read, so a null value there is not dereferenced.
        PlacementResult result = (PlacementResult) value;
        //get the response parser instance
        MediationResponseParser mediateResponseParser = config.getMediateResponseParser();
        //Check if there was any issue in waterfall
        if (throwable != null) {
            Logger.error("MediationManager - Mediation Failed", throwable);
            DisplayResult displayResult =
                    new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, throwable.getMessage(), RequestFailure.UNKNOWN));

            // With no result available, the event carries only the type and placement, and
            // trackAdRequest then records the request with a null result.
            manager.adLifecycleEventStream.eventBus.sendEvent(new AdEvent.DisplayEvent(adType, placementIndex, displayResult));

            AnalyticsTracker.getInstance().trackAdRequest(adType, placementIndex, null);
        } else {
            result.endTime = requestTime;

            // Clears the pending entry for this (adType, placementIndex) pair from the parser once
            // a result has arrived.
            mediateResponseParser.pendingRequests.remove(Pair.create(adType, placementIndex));

            Logger.info("MediationManager - got waterfall result");
            MediationRequest request = result.request;
            if (rewardedOptions != null) {
                request.rewardedOptions = rewardedOptions;
            }

            // Banner requests are not tracked at this point, on either the fill or the no-fill
            // path.
            if (adType != Constants.AdType.BANNER) {
                //Track the ad request
                AnalyticsTracker.getInstance().trackAdRequest(adType, placementIndex, result);
            }

            //If waterfall has a fill
            if (result.hasFill()) {
                Logger.info("MediationManager - waterfall has a fill");
                NetworkResult networkResult = result.fillResult;
                Logger.info(String.format("Winner - Network: %s", networkResult.getNetworkAdapter().getMarketingName()));

                Logger.info("MediationManager - calling network show on adapter: " + networkResult.getNetworkAdapter());

                // Checks request.adType rather than the callback's adType, so the show event
                // follows the request's own type.
                if (request.adType != Constants.AdType.BANNER) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    AnalyticsEvent showEvent = tracker.withRequestParams(tracker.eventFactory.createEvent(2301, 1), result);
                    tracker.eventSender.send(showEvent);
                }

                //show the ad for the winning fillResult
                AdDisplay display = networkResult.getNetworkAdapter().show(request, result,
                        networkResult.getDisplayOptions());
                // Display and click events are forwarded to the request's own streams on
                // request.executor.
                display.displayEventStream.addListener(new EventStreamForwarder(request.displayEventStream), request.executor);
                display.clickEventStream.addListener(new EventStreamForwarder(request.clickEventStream), request.executor);
                // The adDisplayedListener call below passes the request's future first and the
                // display's second, the reverse of the close and reward calls.
                FutureTimeouts.forward(display.closeListener, request.closeListener, request.executor);
                FutureTimeouts.forward(display.rewardListener, request.rewardListener, request.executor);
                FutureTimeouts.forward(request.adDisplayedListener, display.adDisplayedListener, request.executor);

                // Announces the shown ad on the lifecycle stream with the result, display and
                // request, after its streams are already wired.
                manager.adLifecycleEventStream.eventBus.sendEvent(new AdEvent.DisplayEvent(result, display, request));

                //register ourselves as a listener in case the ad impression was successful
                display.adDisplayedListener.addListener(new FillResultCallback(this, networkResult, request, mediateResponseParser), manager.executorService);

                //in case ad displayed timed out, report the error
                FutureTimeouts.withTimeout(display.displayEventStream.firstEventFuture, manager.executorService,
                        request.displayTimeout, TimeUnit.MILLISECONDS).addListener(new DisplayTimeoutCallback(this, display), manager.executorService);

                //Report invalidated fills because of displayed ad
                MediationManager manager = this.manager;
                // Runs after the show and all listener wiring; an execution or interrupt failure
                // is only logged and the remaining steps continue.
                try {
                    mediateResponseParser.reloadUnreadyFills(adType, manager.adLifecycleEventStream);
                } catch (ExecutionException | InterruptedException e) {
                    Logger.error("Could not report invalidated fills", e);
                }

                // With auto-request on, closing the display runs ForcedRefreshTask on the
                // manager's executor, which resubmits an automatic copy of this request.
                if (AdapterUtils.isAutoRequestEnabled(this.manager.adsConfig, adType)) {
                    display.closeListener.listeners.add(new ForcedRefreshTask(this, request), manager.executorService);
                }
            } else if (!request.cancelled) { //if there is no fill
                // Reached only when there is no fill and the request was not cancelled; a
                // cancelled request with no fill reports nothing at all.
                DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(
                        DisplayResult.ErrorType.REQUEST_ERROR, "No fill for this request",
                        RequestFailure.NO_FILL));
                //let the listener know about the error

                request.displayEventStream.sendEvent(displayResult);
                // Banner refresh requests skip the lifecycle event but still receive the error
                // on their own stream.
                if (!request.refresh || adType != Constants.AdType.BANNER) {
                    // For example, a refreshing banner gets the error only on
                    // request.displayEventStream, while a first banner request or any non-banner
                    // request also reaches the lifecycle stream.
                    manager.adLifecycleEventStream.eventBus.sendEvent(new AdEvent.DisplayEvent(adType,
                            placementIndex, displayResult));
                }
            }
        }
    }
}
