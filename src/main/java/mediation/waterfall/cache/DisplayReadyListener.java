/*
 * Completes a future with a cache entry's result once that entry can be displayed or has failed.
 */
package mediation.waterfall.cache;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

public class DisplayReadyListener implements NetworkAdapter.EntryStateListener {
    public final NetworkAdapter adapter;
    public final DisplayOptions options;
    public final SettableFuture future;

    public DisplayReadyListener(NetworkAdapter adapter, DisplayOptions options, SettableFuture future) {
        this.adapter = adapter;
        this.options = options;
        this.future = future;
    }

    @Override public void onStateChange(
            AdCacheEntry entry, NetworkAdapter.EntryState oldState, NetworkAdapter.EntryState newState) {
        // The key comes from the display options, not from the entry passed in.
        final CacheKey key =
                new CacheKey(options.getAdType(),
                        options.networkModel.name,
                        options.networkModel.getPlacementId());

        // A ready state completes the future only if NetworkAdapter.isReady accepts this key and
        // these options; a failed state completes it unconditionally, and any other state is
        // ignored.
        if (newState == NetworkAdapter.EntryState.ready &&
            NetworkAdapter.isReady(adapter, key, options)) {
            future.set(NetworkAdapter.resultOf(entry));
        }
        if (newState == NetworkAdapter.EntryState.failed) {
            future.set(NetworkAdapter.resultOf(entry));
        }
    }
}
