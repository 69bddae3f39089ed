/*
 * Reacts to a cached ad's expiry for one cache entry. It first tells the adapter's availability
 * listeners the ad type is unavailable, then either drops the entry from the registry or, when the
 * adapter wants a refetch, restarts the fetch.
 */
package mediation.waterfall.cache;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

public class CachedAdExpiryHandler implements CachedAd.ExpiryListener {
    public final AdCacheEntry entry;
    public final CachedAd ad;

    public CachedAdExpiryHandler(AdCacheEntry entry, CachedAd ad) {
        this.entry = entry;
        this.ad = ad;
    }

    @Override
    public void onExpired(boolean refetchImmediately) {
        Logger.debug("NetworkAdapter - " + entry.options.getNetworkName()
                + " - ad expired, refetchImmediately: " + refetchImmediately);
        NetworkAdapter adapter = entry.adapter;
        Constants.AdType adType = entry.options.getAdType();
        for (NetworkAdapter.AvailabilityListener availabilityListener : adapter.availabilityListeners) {
            availabilityListener.onAvailabilityChange(-1, adapter.getCanonicalName(), adType, false);
        }
        // Every key that points at this same entry instance is removed; ConcurrentHashMap allows
        // removal while its key set is being iterated.
        if (!entry.adapter.shouldRefetchOnExpire(entry.cachedAd)) {
            for (CacheKey key : entry.adapter.cacheRegistry.entries.keySet()) {
                AdCacheEntry value = entry.adapter.cacheRegistry.entries.get(key);
                if (value == entry) {
                    entry.adapter.cacheRegistry.entries.remove(key);
                }
            }
        } else if (entry.cachedAd.equals(ad)) {
            if (entry.state == NetworkAdapter.EntryState.ready) {
                entry.resetState();
                entry.adapter.fetch(entry, entry.options);
            }
        }
    }
}
