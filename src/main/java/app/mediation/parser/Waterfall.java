/*
 * Runs a sequential ad waterfall for one placement. Each network model becomes a WaterfallEntry,
 * and the shared iterator hands them out one at a time to fetchEntry. Each entry's callback is
 * wired to onEntryFetched, which either stops on a success or fetches the next entry. Results are
 * published once into resultFuture, as one NetworkResult per entry, after a fill, when entries run
 * out, or when the audit timeout set by scheduleAuditTimeout fires. The filled flag and the done
 * state of resultFuture keep the chain from advancing or publishing twice. Within this class,
 * fetchEntry is only called from onEntryFetched, so the caller must start the first entry.
 */
package app.mediation.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.concurrent.FutureTimeouts;
import app.display.AdResult;
import app.mediation.parser.state.NetworkStateCache;
import app.util.MetricsCollector;

public class Waterfall {

    @NonNull
    public final Collection<WaterfallEntry> entries = new ArrayList<>();

    /**
     * Created in initEntries only after every entry has been added; adding entries later would
     * make next() throw ConcurrentModificationException.
     */
    public Iterator<WaterfallEntry> iterator;

    @NonNull
    public final Placement placement;

    @NonNull
    public final List<NetworkModel> networkModels;

    @NonNull
    public final List<NetworkModel> fallbackModels;

    @NonNull
    public final AdapterPool adapterPool;

    public final int timeoutMs;

    @NonNull
    public final ScheduledExecutorService executor;

    @Nullable
    public final MediationRequest mediationRequest;

    @NonNull
    public final NetworkStateCache resolver;

    @NonNull
    public final MetricsCollector metrics;

    @NonNull
    public final AnalyticsTracker eventTracker;

    /**
     * Set by the first successful fetch or by the audit timeout; once true, onEntryFetched ignores
     * further callbacks.
     */
    public boolean filled = false;

    /**
     * Completed only by publishResults; its done state is what blocks a second publish.
     */
    @NonNull
    public final SettableFuture<List<NetworkResult>> resultFuture;

    public Waterfall(@NonNull WaterfallParams waterfallParams) {
        this.placement = waterfallParams.placement;
        this.networkModels = waterfallParams.networkModels;
        this.fallbackModels = waterfallParams.fallbackModels;
        this.adapterPool = waterfallParams.adapterPool;
        this.timeoutMs = waterfallParams.timeoutMs;
        this.executor = waterfallParams.executor;
        this.mediationRequest = waterfallParams.mediationRequest;
        this.resolver = waterfallParams.resolver;
        this.metrics = waterfallParams.metrics;
        // Falls back to the shared AnalyticsTracker instance when the params carry none.
        this.eventTracker = waterfallParams.eventTracker != null ?
                waterfallParams.eventTracker :
                AnalyticsTracker.getInstance();

        this.resultFuture = SettableFuture.create();

        // Entries and the iterator are built here, so they exist before any fetch or timeout can
        // touch them.
        initEntries();
    }

    public final void initEntries() {
        for (NetworkModel networkModel : networkModels) {
            // fetchEntry rejects a null adapter as ADAPTER_NOT_ON_BOARD instead of fetching.
            NetworkAdapter networkAdapter = adapterPool.getAdapter(networkModel.name);

            final WaterfallEntry entry = new WaterfallEntry(networkAdapter, networkModel);

            // Two results arrive. onEntryFetched decides success from the second and checks the
            // first for identity with FetchResult.TIMEOUT.
            entry.callback = (entryFetchResult,
                              returnedEntryFetchResult) -> Waterfall.this.onEntryFetched(entry,
                    entryFetchResult,
                    returnedEntryFetchResult);

            entry.metrics = metrics;

            entries.add(entry);
        }

        iterator = entries.iterator();
    }

    public final void fetchEntry(@NonNull WaterfallEntry entry) {
        NetworkModel networkModel = entry.model;
        String networkInstanceId = networkModel.name;

        Logger.debug("Waterfall - checking entry: " + networkInstanceId);

        NetworkAdapter adapter = entry.adapter;

        // A rejected entry gets its result at once and no fetch or analytics event is started.
        if (null == adapter) {
            Logger.debug("Waterfall - "
                    + entry.model.name
                    + " - Rejected, waterfall entry not on board");

            entry.setResult(FetchResult.ADAPTER_NOT_ON_BOARD);
            return;
        }

        NetworkStateCache networkStateCache = this.resolver;

        boolean isCapped = false;

        // Any single cap that triggers blocks the fetch, and the scan stops at the first one.
        for (FrequencyCap frequencyCap : networkModel.frequencyCaps) {
            if (frequencyCap.isCapped(networkModel.id, networkStateCache)) {
                isCapped = true;
                break;
            }
        }

        if (isCapped) {
            Logger.debug("Waterfall - "
                    + entry.model.name
                    + " - Ad fetch not allowed for network: \"" + networkInstanceId + "\"");

            entry.setResult(FetchResult.CAPPED);
            return;
        }

        FetchOptions.Builder fetchOptionsBuilder = FetchOptions.builder(networkInstanceId,
                placement.adType);
        // The instance id passed to builder() is replaced by the model's placement id before the
        // options are built.
        fetchOptionsBuilder.networkInstanceId = networkModel.getPlacementId();
        fetchOptionsBuilder.placement = placement;

        // Banner placement config is attached only for banners that have a mediation request.
        if (placement.getAdType() == Constants.AdType.BANNER && mediationRequest != null) {
            fetchOptionsBuilder.bannerPlacementConfig = mediationRequest.bannerPlacementConfig;
        }

        FetchOptions fetchOptions = new FetchOptions(fetchOptionsBuilder);

        Logger.debug("Waterfall - checking availability for " + networkInstanceId +
                " - Fetch Options: " + fetchOptions);

        startFetch(entry, adapter, fetchOptions);
    }

    public final void startFetch(@NonNull WaterfallEntry entry,
                                 @NonNull NetworkAdapter adapter,
                                 @NonNull FetchOptions fetchOptions) {

        // fetch request event
        AnalyticsEvent requestEvent = eventTracker.withInstanceParams(eventTracker.eventFactory.createEvent(2202, 1), entry);
        requestEvent.adRequestParams = eventTracker.createAdRequestParams(mediationRequest);
        eventTracker.eventSender.send(requestEvent);

        // Recorded before the fetch starts, so latency in onFetchCompleted and publishResults is
        // measured from this point.
        entry.startTime = System.currentTimeMillis();

        // Two listeners watch the same fetch. One handles completion; the other races a timeout of
        // the model's own getTimeoutSeconds.
        final SettableFuture<FetchResult> fetchFuture = adapter.fetch(fetchOptions);
        fetchFuture.addListener(
                (fetchResult, exception) -> onFetchCompleted(entry, fetchResult, exception),
                executor);

        FutureTimeouts.withTimeout(fetchFuture,
                executor,
                entry.model.getTimeoutSeconds(),
                TimeUnit.SECONDS)
                .addListener((fetchResult, exception) -> {
                    // Only a timeout sets the result here; every other outcome is left to
                    // onFetchCompleted.
                    if (exception != null && exception.getCause() instanceof TimeoutException) {
                        entry.setResult(FetchResult.TIMEOUT);
                    }
                }, executor);
    }

    private void onFetchCompleted(WaterfallEntry entry, FetchResult fetchResult, Throwable exception) {
        // If startTime was 1000 and now is 1350, latency is 350 ms. It goes as "latency" on the
        // fill event, or to trackLoadLatency on failure.
        long latency = System.currentTimeMillis() - entry.startTime;

        if (fetchResult != null) {
            entry.setResult(fetchResult);

            if (fetchResult.isSuccess()) {
                // fill event, reported with the fetch latency
                AnalyticsEvent fillEvent = eventTracker.withInstanceParams(eventTracker.eventFactory.createEvent(2230, 1), entry);
                fillEvent.adRequestParams = eventTracker.createAdRequestParams(mediationRequest);
                fillEvent.customParams.put("latency", latency);
                eventTracker.eventSender.send(fillEvent);
            } else {
                eventTracker.trackLoadLatency(mediationRequest, entry, latency);
            }
        } else if (exception != null && exception.getCause() instanceof TimeoutException) {
            entry.setResult(FetchResult.TIMEOUT);
        } else if (exception != null) {
            entry.setResult(new FetchResult(RequestFailure.UNKNOWN, exception.getMessage()));
            eventTracker.trackLoadLatency(mediationRequest, entry, latency);
        } else {
            entry.setResult(new FetchResult(RequestFailure.UNKNOWN, "Unknown error occurred"));
            eventTracker.trackLoadLatency(mediationRequest, entry, latency);
        }
    }

    private void onEntryFetched(final WaterfallEntry entry,
                                final FetchResult entryFetchResult,
                                final FetchResult returnedEntryFetchResult) {

        // After a fill or an audit timeout, late results are dropped so no further entries are
        // fetched.
        if (filled) {
            return;
        }

        // there's a fill, stop the waterfall and publish the results
        if (returnedEntryFetchResult.isSuccess()) {
            Logger.debug("Waterfall - Got a fill from " + entry.model.name);

            filled = true;

            // cancel is called on every entry, the winner included, before results are published.
            for (WaterfallEntry waterfallEntry : entries) {
                waterfallEntry.cancel("Waterfall audit stopped");
            }

            publishResults();
        } else {
            FetchResult fetchResult = entry.result;
            Logger.debug("Waterfall - Fetch was not successful for "
                    + entry.model.name
                    + " - Reason: "
                    + fetchResult.getFetchFailure());

            // if the entry actually timed out, do not continue with the waterfall
            if (entryFetchResult == FetchResult.TIMEOUT) {
                return;
            }

            // continue if there are entries left and no successful entries
            boolean canContinue = iterator.hasNext() && !filled;

            if (canContinue) {
                // A success held by any entry ends the waterfall and publishes instead of fetching
                // further.
                for (WaterfallEntry waterfallEntry : entries) {
                    if (waterfallEntry.result.isSuccess()) {
                        canContinue = false;
                        break;
                    }
                }
            }

            if (canContinue) {
                fetchEntry(iterator.next());
            } else {
                Logger.debug("Waterfall - No more networks to fetch in the waterfall");
                publishResults();
            }

        }
    }

    public final void scheduleAuditTimeout() {
        // Integer division is used only for the log: 2500 ms logs 2 seconds, while the schedule
        // uses the full milliseconds.
        final long timeoutInSeconds = timeoutMs / 1000;
        Logger.debug("Waterfall - Setting audit timeout for " + timeoutMs + " ms");
        executor.schedule(() -> {
            // mark as filled so the waterfall wouldn't continue
            if (resultFuture.state.isDone()) {
                return;
            }
            // Setting filled stops any fetch that completes later from advancing the chain.
            filled = true;

            Logger.debug("Waterfall - Time to auction of " + timeoutInSeconds + " seconds has expired.");

            // cancel all entries
            for (WaterfallEntry entry : entries) {
                // Every entry is flagged as timed out and cancelled before the partial results are
                // published.
                entry.timedOut = true;
                entry.cancel("Timeout has been reached");
            }

            publishResults();
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    public final void publishResults() {
        // Guards against a second publish, for example a fill that arrives just after the audit
        // timeout fired.
        if (resultFuture.state.isDone()) {
            return;
        }

        final List<NetworkResult> networkResults = new ArrayList<>(entries.size());

        for (final WaterfallEntry entry : entries) {

            // Each entry's stored result is wrapped in an already-completed future for AdResult.
            final SettableFuture<FetchResult> fetchResultFuture = SettableFuture.create();
            FetchResult entryFetchResult = entry.result;

            fetchResultFuture.set(entryFetchResult);

            DisplayOptions.Builder displayOptionsBuilder = new DisplayOptions.Builder(placement.adType);
            displayOptionsBuilder.placementName = placement.name;
            displayOptionsBuilder.networkModel = entry.model;

            AdResult adResult = new AdResult(fetchResultFuture,
                    entry.adapter,
                    new DisplayOptions(displayOptionsBuilder));

            double pricingValue = entry.model.price;

            NetworkResult.Builder resultBuilder = new NetworkResult.Builder(adResult,
                    entryFetchResult)
                    .setPricingValue(pricingValue);

            if (null != entry.adapter) {
                resultBuilder.setDemandSource(entry.adapter.getMarketingName());
            }

            // Every successful entry is marked as a winner, not only the first.
            if (entryFetchResult.isSuccess()) {
                resultBuilder.setAsWinner();
            }

            final NetworkResult result = resultBuilder.build();
            networkResults.add(result);

            // Entries that failed with TIMEOUT send a timeout event carrying latency since
            // startTime and the model's configured timeout in seconds.
            if (entryFetchResult.getFetchFailure() != null
                    && entryFetchResult.getFetchFailure().requestFailure == RequestFailure.TIMEOUT) {
                long latency = System.currentTimeMillis() - entry.startTime;

                // timeout event, reported with the latency and the network's configured timeout
                AnalyticsEvent timeoutEvent = eventTracker.withInstanceParams(eventTracker.eventFactory.createEvent(2232, 2), entry);
                timeoutEvent.adRequestParams = eventTracker.createAdRequestParams(mediationRequest);
                timeoutEvent.customParams.put("latency", latency);
                timeoutEvent.customParams.put("tmn_timeout", entry.model.getTimeoutSeconds());
                eventTracker.eventSender.send(timeoutEvent);
            }
        }

        resultFuture.set(networkResults);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("\nWaterfall Mediation Networks:");

        if (entries.isEmpty()) {
            // With no entries the output is just the header followed by "\t+-- None".
            builder.append("\t+-- None");
        } else {
            for (WaterfallEntry entry : entries) {
                builder.append("\t");
                builder.append(entry);
            }
        }

        return builder.toString();
    }

    /**
     * Only placement, adapter pool and resolver are required. The rest default to empty model
     * lists, timeoutMs 0, the shared ExecutorPool, a new MetricsCollector and no tracker, which
     * Waterfall replaces with the shared instance.
     */
    public static class WaterfallParams {
        @NonNull
        public final Placement placement;

        @NonNull
        public List<NetworkModel> networkModels = Collections.emptyList();

        @NonNull
        public List<NetworkModel> fallbackModels = Collections.emptyList();

        @NonNull
        public final AdapterPool adapterPool;

        /**
         * Left at 0, scheduleAuditTimeout schedules the timeout to fire right away.
         */
        public int timeoutMs;

        @NonNull
        public final ScheduledExecutorService executor = ExecutorPool.getInstance();

        @Nullable
        public MediationRequest mediationRequest;

        @NonNull
        public final NetworkStateCache resolver;

        public MetricsCollector metrics = new MetricsCollector();

        @Nullable
        public AnalyticsTracker eventTracker;

        public WaterfallParams(@NonNull Placement placement,
                               @NonNull AdapterPool adapterPool,
                               @NonNull NetworkStateCache resolver) {
            this.placement = placement;
            this.adapterPool = adapterPool;
            this.resolver = resolver;
        }
    }
}
