package com.fyber.fairbid.mediation;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import app.ads.reporting.AdEvent;
import app.ads.reporting.AdsReporting;
import app.mediation.parser.AdUnit;
import app.mediation.parser.MediationResponseParser;
import app.mediation.parser.Placement;
import app.mediation.parser.PlacementResult;
import app.mediation.parser.ResultAgeCallback;
import app.mediation.parser.Waterfall;
import app.mediation.parser.WaterfallCallback;
import mediation.waterfall.AdTypeCounter;
import mediation.waterfall.WaterfallResultCallback;

/**
 * Runs the SDK's ad requests and shows: each request waits for the mediation configuration, runs
 * the placement's waterfall (and auction) and reports its steps on the lifecycle bus.
 */
public class MediationManager {

    /**
     * Public, but read through the synchronized accessors. NetworkAdapter.createAdapterFromKlass
     * needs it set before it builds an adapter that takes a ContextReference.
     */
    public static MediationManager instance;

    public final ContextReference contextRef;
    public final MediateEndpointRequester mediateEndpointRequester;
    public final AdsReporting adLifecycleEventStream;
    public final ScheduledExecutorService executorService;
    /**
     * Impressions per ad type, the impression depth.
     */
    public final AdTypeCounter adTypeOrdinalTracker;
    public final FairBid.Settings adsConfig;

    public MediationManager(ContextReference contextRef, MediateEndpointRequester mediateEndpointRequester,
                            AdsReporting adLifecycleEventStream, ScheduledExecutorService executorService,
                            AdTypeCounter adTypeOrdinalTracker, FairBid.Settings adsConfig) {
        this.contextRef = contextRef;
        this.mediateEndpointRequester = mediateEndpointRequester;
        this.adLifecycleEventStream = adLifecycleEventStream;
        this.executorService = executorService;
        this.adTypeOrdinalTracker = adTypeOrdinalTracker;
        this.adsConfig = adsConfig;
    }

    public static synchronized void setInstance(MediationManager manager) {
        instance = manager;
    }

    public static synchronized MediationManager getInstance() {
        return instance;
    }

    public MediateEndpointRequester getMediateEndpointRequester() {
        return mediateEndpointRequester;
    }

    /**
     * Requests an ad for the placement. A fill that is still ready is reported at once; otherwise
     * the waterfall runs and its result is kept for the next show.
     */
    public void request(final MediationRequest request) {
        // Every request waits for the configuration future. The body then runs on executorService,
        // never on the caller's thread.
        mediateEndpointRequester.getConfigurationFuture().addListener((config, throwable) -> {
            // Sent before the configuration check, so every ResultEvent below follows a start
            // event.
            sendEvent(new AdEvent.RequestStartEvent(request.adType, request.placementId));
            if (config == null) {
                // Reported as a request without a result, so the listener hears it is unavailable.
                Logger.error("MediationManager - no mediation configuration for " + request, throwable);
                SettableFuture<PlacementResult> failed = SettableFuture.create();
                // The cause is preferred because the listener's throwable may wrap the real
                // failure. With no cause, the throwable itself is passed on.
                failed.setException(throwable != null && throwable.getCause() != null ? throwable.getCause() : throwable);
                sendEvent(new AdEvent.ResultEvent(request.adType, request.placementId, failed, false));
                return;
            }
            MediationResponseParser parser = config.getMediateResponseParser();
            if (hasReadyFill(parser, request.adType, request.placementId)) {
                Logger.debug("MediationManager - ready fill for " + request);
                // The kept future is reported again and no waterfall runs, so a ready fill is
                // never replaced by a new request.
                sendEvent(new AdEvent.ResultEvent(request.adType, request.placementId, parser.getFuture(request.placementId, request.adType), true));
                return;
            }
            SettableFuture<PlacementResult> future = runWaterfall(config, request, true);
            sendEvent(new AdEvent.ResultEvent(request.adType, request.placementId, future, false));
        }, executorService);
    }

    /**
     * Shows the placement. A banner is requested and shown with the fresh result; an interstitial
     * or rewarded ad shows the result of its last request, or reports a show failure when there is
     * none yet.
     */
    public void show(final MediationRequest request) {
        mediateEndpointRequester.getConfigurationFuture().addListener((config, throwable) -> {
            if (config == null) {
                Logger.error("MediationManager - no mediation configuration for " + request, throwable);
                DisplayResult error = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR,
                        "The mediation configuration is not available", RequestFailure.CONFIGURATION_ERROR));
                // A banner's error goes to its own display stream; full-screen ads report through
                // the bus.
                if (request.adType == Constants.AdType.BANNER) {
                    request.displayEventStream.sendEvent(error);
                } else {
                    sendEvent(new AdEvent.DisplayEvent(request.adType, request.placementId, error));
                }
                return;
            }
            // Taken before the waterfall starts, so the callback measures time from the show call.
            long now = System.currentTimeMillis();
            if (request.adType == Constants.AdType.BANNER) {
                // A banner's show is its request; a refresh's prefetch is not reported.
                if (!request.refresh) {
                    sendEvent(new AdEvent.RequestStartEvent(request.adType, request.placementId));
                }
                // Banner results are not kept, so every banner show runs a fresh waterfall.
                SettableFuture<PlacementResult> future = runWaterfall(config, request, false);
                future.addListener(new WaterfallResultCallback(this, future, config, request.adType, request.placementId, now, request.rewardedOptions),
                        executorService);
                return;
            }
            SettableFuture<PlacementResult> future = config.getMediateResponseParser().getFuture(request.placementId, request.adType);
            // The show never waits for a request still running; it reports NOT_READY instead.
            if (future == null || !future.isDone()) {
                Logger.debug("MediationManager - nothing to show for " + request);
                sendEvent(new AdEvent.DisplayEvent(request.adType, request.placementId, DisplayResult.NOT_READY));
                return;
            }
            // The future is done here, so the get() inside does not block.
            completeDisplayedOnFirstResult(future);
            future.addListener(new WaterfallResultCallback(this, future, config, request.adType, request.placementId, now, request.rewardedOptions),
                    executorService);
        }, executorService);
    }

    /**
     * Full-screen displays report their outcome only as display results, so the request that made
     * the fill learns whether the ad was displayed from the first one.
     */
    public final void completeDisplayedOnFirstResult(SettableFuture<PlacementResult> future) {
        final MediationRequest fillRequest;
        try {
            // A failed result throws here. There is then no fill request to tell, so nothing is
            // completed.
            fillRequest = future.get().request;
        } catch (Exception e) {
            return;
        }
        fillRequest.displayEventStream.firstEventFuture.addListener((displayResult, throwable) ->
                fillRequest.adDisplayedListener.set(displayResult != null && displayResult.isSuccess()), executorService);
    }

    /**
     * Whether the placement's kept result is done, has a fill and its adapter still holds the ad.
     * Never blocks.
     */
    public final boolean hasReadyFill(MediationResponseParser parser, Constants.AdType adType, int placementId) {
        // This is null when the placement was never requested under this configuration.
        SettableFuture<PlacementResult> future = parser.getFuture(placementId, adType);
        if (future == null || !future.isDone()) {
            return false;
        }
        try {
            PlacementResult result = future.get();
            if (!result.hasFill()) {
                return false;
            }
            NetworkAdapter adapter = result.fillResult.getNetworkAdapter();
            // A kept fill can still have lost its ad, for example when it was already shown and so
            // left the adapter's cache.
            return adapter != null && adapter.isReady(result.fillResult.getDisplayOptions());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the placement's waterfall for the request and returns the future of its final
     * result; keepResult keeps that result for the next show.
     */
    public final SettableFuture<PlacementResult> runWaterfall(MediationConfig config, MediationRequest request, boolean keepResult) {
        MediationResponseParser parser = config.getMediateResponseParser();
        Placement placement = parser.getPlacement(request.placementId);
        if (request.adType == Constants.AdType.BANNER) {
            // Each banner request takes its refresh interval from the placement.
            request.refreshInterval = placement.bannerRefreshInterval;
        }

        // Only the placement's first ad unit is used.
        AdUnit adUnit = placement.getFirstAdUnit();
        List<NetworkModel> networkModels = new ArrayList<>();
        List<NetworkModel> programmaticModels = new ArrayList<>();
        // Programmatic entries are split off and passed on as fallback models; the rest keep their
        // waterfall order.
        for (NetworkModel model : adUnit.waterfall) {
            if (parser.isProgrammaticNetwork(model)) {
                programmaticModels.add(model);
            } else {
                networkModels.add(model);
            }
        }
        Waterfall.WaterfallParams params = new Waterfall.WaterfallParams(placement, config.getAdapterPool(),
                parser.frequencyCapChecker);
        params.networkModels = networkModels;
        params.fallbackModels = programmaticModels;
        // Seconds become milliseconds; for example, a time to ad of 10 gives 10000.
        params.timeoutMs = adUnit.getTimeToAd() * 1000;
        params.mediationRequest = request;
        Waterfall waterfall = new Waterfall(params);

        final SettableFuture<PlacementResult> future = SettableFuture.create();
        if (keepResult) {
            // Kept in the configuration in use when the result arrives: a refresh may have
            // replaced the one the request started with.
            future.addListener((result, throwable) -> {
                MediationConfig current = mediateEndpointRequester.currentConfig();
                MediationResponseParser keeper = current != null ? current.getMediateResponseParser() : parser;
                new ResultAgeCallback(keeper, request.adType, request.placementId, future).onComplete(result, throwable);
            }, executorService);
        }
        // WaterfallCallback completes the returned future from the waterfall's result.
        waterfall.resultFuture.addListener(new WaterfallCallback(parser, waterfall, placement, contextRef.backgroundSignal, future, request),
                executorService);

        // The timeout is scheduled before the first fetch, so it covers the whole waterfall.
        waterfall.scheduleAuditTimeout();
        // An empty waterfall publishes at once, so the returned future still completes.
        if (waterfall.iterator.hasNext()) {
            waterfall.fetchEntry(waterfall.iterator.next());
        } else {
            waterfall.publishResults();
        }
        return future;
    }

    public final void sendEvent(AdEvent.Base event) {
        adLifecycleEventStream.eventBus.sendEvent(event);
    }
}
