/*
 * Performs the adapter fetch for an auction winner as a pausable task. runTask starts the fetch,
 * links the fetch future to auction timeouts, sends a start event and attaches a
 * FetchCompletionHandler, which finishes the auction.
 */
package auction;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.mediation.parser.PlacementResult;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

public class NetworkFetchTask extends PausableRunnable {

    public final AuctionAgent auctionAgent;
    public final NetworkAdapter adapter;
    public final FetchOptions options;
    public final NetworkModel model;
    public final PlacementResult placementResult;
    public final DisplayOptions displayOptions;
    public final AuctionResponse auctionResponse;
    public final String demandSource;

    public NetworkFetchTask(AuctionAgent auctionAgent,
                            PauseSignal pauseSignal,
                            Executor executor,
                            NetworkAdapter adapter,
                            FetchOptions options,
                            NetworkModel model,
                            PlacementResult placementResult,
                            DisplayOptions displayOptions,
                            AuctionResponse auctionResponse,
                            String demandSource) {
        super(pauseSignal, executor);

        this.auctionAgent = auctionAgent;
        this.adapter = adapter;
        this.options = options;
        this.model = model;
        this.placementResult = placementResult;
        this.displayOptions = displayOptions;
        this.auctionResponse = auctionResponse;
        this.demandSource = demandSource;
    }

    @Override
    public void runTask() {
        Logger.debug(auctionAgent.logger.format("startNetworkRequest calling adapter start: " + adapter.getCanonicalName() + "[" + options.getAdType() + "] fo = " + options));
        // The fetch starts first, and the timeout link and completion handler are attached to the
        // returned future afterwards.
        final SettableFuture<FetchResult> future = adapter.fetch(options);
        // Propagate an auction timeout to the pending network fetch
        auctionAgent.auctionFuture.addListener((result, throwable) -> {
            // Only an auction failure whose cause is a TimeoutException is forwarded; other
            // failures and successes leave the fetch future untouched. The forwarded exception
            // reaches FetchCompletionHandler as a timeout.
            if (throwable != null) {
                if (throwable.getCause() instanceof TimeoutException) {
                    future.setException(new TimeoutException("The auction timed out"));
                }
            }
        }, auctionAgent.executor);

        // Taken after adapter.fetch returns, so time spent inside that call is not counted in the
        // latency.
        long startTimeMillis = System.currentTimeMillis();
        // Fetches carrying a PMNAd are programmatic, and marketplace fetches have none. The flag
        // picks the start event here and the analytics branch in FetchCompletionHandler.
        boolean isPMN = options.getPMNAd() != null;
        if (isPMN) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2262, 1), model, placementResult);
            tracker.eventSender.send(event);
        } else {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2272, 1), null, placementResult);
            tracker.eventSender.send(event);
        }

        // The handler gets this task for its model, options, placement result, auction response
        // and demand source.
        future.addListener(new FetchCompletionHandler(this, future, isPMN, startTimeMillis), auctionAgent.executor);
    }
}
