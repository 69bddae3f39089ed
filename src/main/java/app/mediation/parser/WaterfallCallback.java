/*
 * Connects waterfall evaluation to the caller's placement future. When results arrive, the
 * parser's runAuction is started, the placement is logged, and the auction future is forwarded
 * into the caller's future on the parser's executor. When evaluation fails, the caller's future is
 * completed with an empty PlacementResult instead.
 */
package app.mediation.parser;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.List;

import app.concurrent.FutureTimeouts;

/**
 * Callback for Waterfall evaluation
 */
public class WaterfallCallback implements SettableFuture.Listener<List<NetworkResult>> {

    public final MediationRequest request;
    public final SettableFuture<PlacementResult> future;
    public final PauseSignal pauseSignal;
    public final Placement placement;
    public final Waterfall response;
    public final MediationResponseParser parser;

    public WaterfallCallback(MediationResponseParser parser,
                             Waterfall response,
                             Placement placement,
                             PauseSignal pauseSignal,
                             SettableFuture<PlacementResult> future,
                             MediationRequest request) {
        this.parser = parser;
        this.response = response;
        this.placement = placement;
        this.pauseSignal = pauseSignal;
        this.future = future;
        this.request = request;
    }

    @Override
    public void onComplete(List<NetworkResult> results, Throwable throwable) {
        if (results != null) {
            // The auction result goes to its own future; forward links it to the caller's future on
            // the parser's executor instead of setting it directly.
            SettableFuture<PlacementResult> mediationFuture = parser.runAuction(response,
                    placement, results, pauseSignal);
            // Logged after the auction has started, so the log line can appear before the auction
            // finishes.
            Logger.debug(parser.describePlacement(placement, response));
            FutureTimeouts.forward(mediationFuture, future, parser.executor);
        } else {
            Logger.error("MediateResponseParser - Error while evaluating the networks within the waterfall", throwable);
            // A fresh PlacementResult carries no responses and no fill; the future is completed
            // normally, so its listeners get a result object and a null throwable rather than the
            // error.
            PlacementResult resultWrapper = new PlacementResult(placement, request);
            future.set(resultWrapper);
        }
    }
}
