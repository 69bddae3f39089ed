package app.display;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * A fetch of one network instance: its future, the adapter (null when the network is not on
 * board) and the options to show it with.
 */
public class AdResult {
    public final SettableFuture<FetchResult> fetchFuture;
    public final NetworkAdapter adapter;
    public final DisplayOptions displayOptions;
    /**
     * These are the only mutable fields, set after construction. They are not volatile, so readers
     * on another thread need their own synchronization.
     */
    public boolean fetchFailed;
    public String failureMessage;

    public AdResult(SettableFuture<FetchResult> fetchFuture, NetworkAdapter adapter, DisplayOptions displayOptions) {
        this.fetchFuture = fetchFuture;
        this.adapter = adapter;
        this.displayOptions = displayOptions;
    }
}
