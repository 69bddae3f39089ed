package app.mediation.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import app.util.MetricsCollector;

/**
 * One network model of a waterfall with its adapter and latest fetch result.
 */
public class WaterfallEntry {

    /**
     * Compared by identity in cancel, so another result with the same failure and message does not
     * count as never fetched.
     */
    private static final FetchResult NOT_FETCHED = new FetchResult(RequestFailure.SKIPPED, "Not fetched");

    @Nullable
    public final NetworkAdapter adapter;

    @NonNull
    public final NetworkModel model;

    /**
     * Must be set before setResult. Otherwise the result is recorded and the call then throws.
     */
    public Callback callback;

    /**
     * Never null: entries that were never fetched keep the non-success NOT_FETCHED.
     */
    public volatile FetchResult result = NOT_FETCHED;

    public long startTime;

    public boolean timedOut;

    public MetricsCollector metrics;

    public WaterfallEntry(@Nullable NetworkAdapter adapter, @NonNull NetworkModel model) {
        this.adapter = adapter;
        this.model = model;
    }

    /**
     * Records the result and calls the callback synchronously with (previous, new). Only the swap
     * is locked, so the fetch and timeout listeners get consistent pairs while callbacks, which
     * may cancel other entries, never run under this entry's lock.
     */
    public void setResult(FetchResult fetchResult) {
        FetchResult previous;
        synchronized (this) {
            previous = result;
            result = fetchResult;
        }
        // Not deduplicated: a later result overwrites one set by cancel, and the callback sees the
        // cancelled value as previous.
        callback.onResult(previous, fetchResult);
    }

    /**
     * Ends a fetch still in flight: TIMEOUT when timedOut, otherwise a failure carrying the
     * reason. Recorded results and never-started entries are left as they are.
     */
    public synchronized void cancel(String reason) {
        // A startTime of 0 marks a fetch that never started. Unlike setResult, this does not
        // notify the callback.
        if (startTime != 0 && result == NOT_FETCHED) {
            result = timedOut ? FetchResult.TIMEOUT : new FetchResult(RequestFailure.SKIPPED, reason);
        }
    }

    @Override
    public String toString() {
        return "\n\t+-- " + model;
    }

    public interface Callback {
        void onResult(FetchResult previous, FetchResult current);
    }
}
