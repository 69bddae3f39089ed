/*
 * Maps (ad type, network name, instance id) keys to cache entries for one network adapter and fans
 * out entry state changes to its registered listeners. getOrCreate passes the adapter and the
 * registry itself to each new entry.
 */
package mediation.waterfall.cache;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdCacheRegistry implements NetworkAdapter.EntryStateListener {
    public final Map<CacheKey, AdCacheEntry> entries = new ConcurrentHashMap<>();
    public NetworkAdapter adapter;
    public final List<NetworkAdapter.EntryStateListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public AdCacheRegistry(NetworkAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onStateChange(AdCacheEntry entry, NetworkAdapter.EntryState oldState, NetworkAdapter.EntryState newState) {
        // Iteration holds the synchronized list's lock, as Collections.synchronizedList requires,
        // so concurrent adds or removes wait until every listener has been called.
        synchronized (listeners) {
            for (NetworkAdapter.EntryStateListener l : listeners) {
                l.onStateChange(entry, oldState, newState);
            }
        }
    }

    public AdCacheEntry getOrCreate(@NonNull FetchOptions options) {
        CacheKey key = new CacheKey(
                options.getAdType(),
                options.getNetworkName(),
                options.getNetworkInstanceId());
        AdCacheEntry entry = entries.get(key);
        // An entry is replaced when none exists or when either the incoming options or the stored
        // entry's options ask to discard the cache; the new entry overwrites the old one under the
        // same key.
        if (entry == null || options.shouldDiscardCache() || entry.options.shouldDiscardCache()) {
            entry = new AdCacheEntry(adapter, this, options);
            entries.put(key, entry);
        }
        return entry;
    }
}
