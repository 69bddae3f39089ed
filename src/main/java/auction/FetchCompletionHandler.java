/*
 * Finishes an auction once the adapter's fetch future completes. It first sends latency analytics,
 * split between programmatic and marketplace fetches by isPMN and between success, unsuccessful
 * result, timeout and other error. It then turns the outcome into a FetchResult and sets it as the
 * agent's auctionFuture value, together with the auction response's tracking URLs, price, ids and
 * demand source. A failed fetch therefore still completes the auction, with a failed FetchResult
 * rather than an exception.
 */
package auction;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.display.AdResult;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;

import java.util.concurrent.TimeoutException;

public class FetchCompletionHandler implements SettableFuture.Listener<FetchResult> {
    public final NetworkFetchTask networkFetchTask;
    /**
     * The adapter fetch future this handler listens to; it is wrapped in an AdResult when the
     * fetch completes.
     */
    public final SettableFuture future;
    public final boolean isPMN;
    /**
     * Taken in NetworkFetchTask right after the fetch is started, and latency is measured from it.
     */
    public final long startTimeMillis;


    public FetchCompletionHandler(NetworkFetchTask networkFetchTask, SettableFuture future, boolean isPMN, long startTimeMillis) {
        this.networkFetchTask = networkFetchTask;
        this.future = future;
        this.isPMN = isPMN;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public void onComplete(FetchResult result, Throwable throwable) {
        // Built before any branching so the failure fields set below are seen when the final
        // FetchResult is chosen.
        AdResult adResult = new AdResult(future, networkFetchTask.adapter, networkFetchTask.displayOptions);
        if (isPMN) {
            long currentTimeMillis = System.currentTimeMillis();
            // Latency is wall-clock time from task start to this callback; for example, start
            // 5,000 and callback at 5,750 give 750 ms.
            long fetchLatency = currentTimeMillis - startTimeMillis;
            // Result is checked before throwable, so a non-null result wins; when both are null,
            // no latency event is sent.
            if (result != null) {
                if (result.isSuccess()) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2263, 1), networkFetchTask.model, networkFetchTask.placementResult);
                    event.customParams.put("latency", fetchLatency);
                    tracker.eventSender.send(event);
                } else {
                    AnalyticsTracker.getInstance().trackNetworkLatencyError(networkFetchTask.model, networkFetchTask.placementResult, fetchLatency, "The fetch was unsuccessful");
                }
            } else if (throwable != null) {
                // A cause of TimeoutException, such as the one NetworkFetchTask sets when the
                // auction times out, is reported as a timeout event rather than as an error.
                if (throwable.getCause() instanceof TimeoutException) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2265, 1), networkFetchTask.model, networkFetchTask.placementResult);
                    event.customParams.put("latency", fetchLatency);
                    tracker.eventSender.send(event);
                } else {
                    AnalyticsTracker.getInstance().trackNetworkLatencyError(networkFetchTask.model, networkFetchTask.placementResult, fetchLatency, "The following error arose when fetching the network: " + throwable.getMessage());
                }
            }
        } else {
            // Marketplace fetches use their own event codes and pass no network model.
            long currentTimeMillis = System.currentTimeMillis();
            long fetchLatency = currentTimeMillis - startTimeMillis;
            if (result != null) {
                if (result.isSuccess()) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2273, 1), null, networkFetchTask.placementResult);
                    event.customParams.put("latency", fetchLatency);
                    tracker.eventSender.send(event);
                } else {
                    AnalyticsTracker.getInstance().trackLatencyError(networkFetchTask.placementResult, fetchLatency, "The fetch was unsuccessful");
                }
            } else if (throwable != null) {
                if (throwable.getCause() instanceof TimeoutException) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2275, 1), null, networkFetchTask.placementResult);
                    event.customParams.put("latency", fetchLatency);
                    tracker.eventSender.send(event);
                } else {
                    AnalyticsTracker.getInstance().trackLatencyError(networkFetchTask.placementResult, fetchLatency, "The following error arose when fetching the network: " + throwable.getMessage());
                }
            }
        }

        if (result != null) {
            if (result.isSuccess()) {
                Logger.debug("AuctionAgent - Fetch succeeded for network: " + networkFetchTask.model.name);
            } else {
                Logger.debug("AuctionAgent - Fetch failed for network: " + networkFetchTask.model.name);
            }
        } else if (throwable != null) {
            Logger.debug("AuctionAgent" + String.format(" - There was an error while fetching \"%s\" with fo=%s. Error - %s",
                    networkFetchTask.model.name,
                    networkFetchTask.options,
                    throwable.getMessage()));
            // The cause's message, not the throwable's own, becomes the failure message.
            String message = throwable.getCause().getMessage();
            adResult.fetchFailed = true;
            adResult.failureMessage = message;
        }

        // Publish the auction result
        AuctionAgent auctionAgent = networkFetchTask.auctionAgent;
        AuctionResponse auctionResponse = networkFetchTask.auctionResponse;
        String demandSource = networkFetchTask.demandSource;
        FetchResult fetchResult;
        // Outcome precedence: a throwable yields SKIPPED with its message. Otherwise an unfinished
        // fetch future yields the adapter's last fetch failure, or a TIMEOUT failure when there is
        // none. Otherwise the future's value is used, and any exception from get becomes UNKNOWN.
        if (adResult.fetchFailed) {
            fetchResult = new FetchResult(RequestFailure.SKIPPED, adResult.failureMessage);
        } else if (!adResult.fetchFuture.state.isDone()) {
            FetchFailure lastFetchFailure = adResult.adapter.getLastFetchFailure(adResult.displayOptions);
            FetchFailure failure = lastFetchFailure == null
                    ? new FetchFailure(RequestFailure.TIMEOUT, "Display timed out") : lastFetchFailure;
            fetchResult = new FetchResult(failure);
        } else {
            try {
                fetchResult = adResult.fetchFuture.get();
            } catch (Exception e) {
                fetchResult = new FetchResult(RequestFailure.UNKNOWN, e.getMessage());
            }
        }
        // The log label depends on the model name: marketplace when it equals the marketplace
        // canonical name, PMN otherwise.
        if (fetchResult != null && fetchResult.isSuccess()) {
            Logger.automation("Auction finished with a "
                    + (Network.FYBERMARKETPLACE.getCanonicalName().equals(adResult.displayOptions.networkModel.name) ? "Fyber Marketplace" : "PMN")
                    + " fill for " + adResult.displayOptions.getAdType());
        }
        // auctionFuture is set even for failures, so callers read success from the FetchResult.
        // The metadata comes from the AuctionResponse built in processAuctionResponse.
        auctionAgent.auctionFuture.set(new NetworkResult.Builder(adResult, fetchResult)
                .setTrackingUrls(auctionResponse.trackingUrls)
                .setPricingValue(auctionResponse.pricingValue)
                .setDemandSource(demandSource)
                .setImpressionId(auctionResponse.impressionId)
                .setAdvertiserDomain(auctionResponse.advertiserDomain)
                .setCreativeId(auctionResponse.creativeId)
                .setCampaignId(auctionResponse.campaignId)
                .build());
        auctionAgent.logger.debug("setAuctionResult finished: %s  - ct: [%s] %s", adResult.adapter.getCanonicalName(), adResult.displayOptions.getAdType(),
                adResult.fetchFailed ? "failed: " + adResult.failureMessage : "success");
    }
}
