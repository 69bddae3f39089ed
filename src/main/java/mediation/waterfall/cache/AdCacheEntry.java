package mediation.waterfall.cache;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * The cache slot of one network instance: its fetch state, the fetch in progress or done, and the
 * loaded ad. Every state change is reported to the listener.
 */
public class AdCacheEntry {
    public final NetworkAdapter adapter;
    public final NetworkAdapter.EntryStateListener listener;
    public final FetchOptions options;
    public CachedAd cachedAd;
    public NetworkAdapter.EntryState state = NetworkAdapter.EntryState.idle;
    /**
     * The future of the current fetch; null before the first one.
     */
    public SettableFuture<FetchResult> future;
    /**
     * The result of the last finished fetch.
     */
    public FetchResult result;
    /**
     * The failure of the last fetch, null when it succeeded.
     */
    public FetchFailure fetchFailure;

    public AdCacheEntry(NetworkAdapter adapter, NetworkAdapter.EntryStateListener listener, FetchOptions options) {
        this.adapter = adapter;
        this.listener = listener;
        this.options = options;
    }

    /**
     * Synchronized so that reading the old state and writing the new one happen as a pair. The
     * listener runs while this entry's lock is held, so it must not wait on another thread that
     * needs this entry.
     */
    public synchronized void setState(NetworkAdapter.EntryState newState) {
        NetworkAdapter.EntryState oldState = state;
        state = newState;
        // Fires even when newState equals oldState; there is no equality check.
        listener.onStateChange(this, oldState, newState);
    }

    /**
     * Goes back to the state before any fetch, dropping the loaded ad and the result.
     */
    public synchronized void resetState() {
        // future is left as it is, so the last fetch's future stays reachable after a reset.
        cachedAd = null;
        result = null;
        fetchFailure = null;
        // The fields are cleared before the listener hears idle, so it never sees idle together
        // with a stale ad or result.
        setState(NetworkAdapter.EntryState.idle);
    }
}
