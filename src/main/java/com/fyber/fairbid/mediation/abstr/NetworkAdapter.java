package com.fyber.fairbid.mediation.abstr;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import mediation.waterfall.SdkStartupError;
import mediation.waterfall.cache.AdCacheEntry;
import mediation.waterfall.cache.AdCacheRegistry;
import mediation.waterfall.cache.CacheKey;
import mediation.waterfall.cache.CachedAdExpiryHandler;

/**
 * Base of every network adapter: the adapter pool configures and starts it, and it keeps one cache
 * entry per network instance so that a fetched ad can be shown later.
 */
public abstract class NetworkAdapter {

    /**
     * The cache entries of this adapter.
     */
    public final AdCacheRegistry cacheRegistry = new AdCacheRegistry(this);
    /**
     * Availability listeners; iterated while other threads change it.
     */
    public final Collection<AvailabilityListener> availabilityListeners = new CopyOnWriteArrayList<>();
    /**
     * Runs tasks on the main thread.
     */
    public ExecutorService uiThreadExecutorService;
    /**
     * Runs background work, such as the fetch bookkeeping.
     */
    public ExecutorService executorService;
    /**
     * Completed with true once the network's SDK has started.
     */
    public final SettableFuture<Boolean> adapterStarted = SettableFuture.create();
    public AdapterConfiguration configuration;
    public ContextReference contextReference;
    /**
     * Why the pool could not start this adapter; null while it is started or not yet tried.
     */
    public String startFailure;

    public NetworkAdapter() {
    }

    public abstract Network getNetwork();

    public abstract EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities();

    public abstract EnumSet<Constants.AdType> getAllAdTypeCapabilities();

    @DrawableRes
    public abstract int getIconResource();

    public abstract List<String> getPermissions();

    public abstract List<String> getActivities();

    @NonNull
    public abstract List<String> getCredentialsInfo();

    public abstract String getMarketingVersion();

    public abstract boolean onBackPressed();

    public abstract boolean isOnBoard();

    public abstract boolean areCredentialsAvailable();

    /**
     * A ConfigurationError from here stops start() before setGdprConsent and onStart run.
     */
    public abstract void onInit() throws ConfigurationError;

    public abstract void onStart();

    public abstract void setGdprConsent(int gdprConsent);

    public abstract SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions);

    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    /**
     * An adapter returning true must complete adapterStarted itself. Until it does, every fetch
     * waits.
     */
    public boolean isAdapterStartAsync() {
        return false;
    }

    public boolean shouldRefetchOnExpire(CachedAd cachedAd) {
        return true;
    }

    /**
     * Null until the pool hands the adapter its configuration.
     */
    public AdapterConfiguration getConfiguration() {
        return configuration;
    }

    public ContextReference getContextReference() {
        return contextReference;
    }

    /**
     * A missing configuration, a missing key and an empty value are all treated as empty.
     */
    public boolean isConfigEmpty(String key) {
        return configuration == null || TextUtils.isEmpty(configuration.getValue(key));
    }

    public String getCanonicalName() {
        return getNetwork().getCanonicalName();
    }

    public String getMarketingName() {
        return getNetwork().getMarketingName();
    }

    /**
     * Why the network's SDK is not usable; null while it is on board.
     */
    @Nullable
    public SdkStartupError getAdapterDisabledReason() {
        return isOnBoard() ? null : SdkStartupError.SDK_NOT_INTEGRATED;
    }

    public boolean hasTestMode() {
        return false;
    }

    public void setTestMode(boolean enabled) {
    }

    /**
     * Hands the adapter what it needs before it starts.
     */
    public void configure(AdapterConfiguration configuration, ContextReference contextReference,
                          ExecutorService uiThreadExecutorService, ExecutorService executorService) {
        this.configuration = configuration;
        this.contextReference = contextReference;
        this.uiThreadExecutorService = uiThreadExecutorService;
        this.executorService = executorService;
    }

    /**
     * Initialises the adapter, replays the stored consent and starts it. An adapter that does not
     * start asynchronously counts as started once onStart returns.
     */
    public void start(int gdprConsent) throws ConfigurationError {
        // The order matters: consent is set after init and before start, so the network starts
        // with the stored consent.
        onInit();
        setGdprConsent(gdprConsent);
        onStart();
        if (!isAdapterStartAsync()) {
            adapterStarted.set(true);
        }
    }

    /**
     * Creates an adapter through its no-argument constructor, or through the one that takes the
     * SDK's ContextReference.
     */
    public static NetworkAdapter createAdapterFromKlass(Class<?> klass) {
        try {
            try {
                // The no-argument constructor is tried first. The fallback needs
                // MediationManager's instance to be set.
                return (NetworkAdapter) klass.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                return (NetworkAdapter) klass.getConstructor(ContextReference.class)
                        .newInstance(MediationManager.getInstance().contextRef);
            }
        } catch (ReflectiveOperationException e) {
            // Wrapped unchecked, so a bad adapter class surfaces as an IllegalStateException.
            throw new IllegalStateException("Cannot create adapter " + klass.getName(), e);
        }
    }

    public SettableFuture<FetchResult> fetch(FetchOptions options) {
        // getOrCreate hands back one entry per options key, so repeated fetches for the same
        // instance share it.
        return fetch(cacheRegistry.getOrCreate(options), options);
    }

    /**
     * Returns the entry's fetch when it is ready or under way; otherwise waits for the adapter to
     * start and fetches anew.
     */
    public SettableFuture<FetchResult> fetch(final AdCacheEntry entry, final FetchOptions options) {
        final SettableFuture<FetchResult> future;
        // The check and the state change happen under the entry's lock. Concurrent fetches
        // therefore start one network fetch and share its future.
        synchronized (entry) {
            // Only idle or failed entries fetch anew; ready and fetching entries return the future
            // they already have.
            if (entry.state == EntryState.ready || entry.state == EntryState.fetching) {
                return entry.future;
            }
            future = SettableFuture.create();
            entry.future = future;
            entry.setState(EntryState.fetching);
        }

        adapterStarted.addListener((started, startError) -> {
            // If the adapter did not start or failed to start, the fetch is reported as
            // UNAVAILABLE. It still completes, so the entry leaves fetching.
            if (started == null || !started) {
                // String.valueOf turns a missing cause into "null" instead of throwing.
                String reason = startError != null ? String.valueOf(startError.getCause()) : "not started";
                onFetchDone(entry, future, null,
                        new FetchFailure(RequestFailure.UNAVAILABLE, getCanonicalName() + " adapter " + reason));
                return;
            }
            SettableFuture<DisplayableFetchResult> networkFetch;
            try {
                // A synchronous throw from the network is caught, so the entry does not stay in
                // fetching forever.
                networkFetch = performNetworkFetch(options);
            } catch (RuntimeException ex) {
                Logger.error("NetworkAdapter - " + getCanonicalName() + " - fetch failed", ex);
                onFetchDone(entry, future, null, new FetchFailure(RequestFailure.INTERNAL, ex.getMessage()));
                return;
            }
            networkFetch.addListener((result, fetchError) -> {
                if (result != null) {
                    onFetchDone(entry, future, result, result.getFetchFailure());
                } else {
                    // The wrapped cause is preferred when there is one, as in
                    // MediationManager.request.
                    Throwable cause = fetchError != null && fetchError.getCause() != null ? fetchError.getCause() : fetchError;
                    onFetchDone(entry, future, null, new FetchFailure(RequestFailure.UNKNOWN, String.valueOf(cause)));
                }
            }, executorService);
        }, executorService);
        return future;
    }

    private void onFetchDone(AdCacheEntry entry, SettableFuture<FetchResult> future,
                             DisplayableFetchResult result, FetchFailure failure) {
        if (result != null && result.isSuccess()) {
            CachedAd cachedAd = result.getCachedAd();
            synchronized (entry) {
                entry.cachedAd = cachedAd;
                entry.result = result;
                entry.fetchFailure = null;
                // The expiry handler is attached under the lock before the state becomes ready, so
                // a ready entry always has one.
                cachedAd.setExpiryListener(new CachedAdExpiryHandler(entry, cachedAd));
                entry.setState(EntryState.ready);
            }
            // Completed outside the lock, so listeners never run while the entry is locked.
            future.set(result);
        } else {
            // The network's own failed result is kept when it gave one; otherwise a result is
            // built from the failure.
            FetchResult failed = result != null ? result : new FetchResult(failure);
            synchronized (entry) {
                entry.result = failed;
                entry.fetchFailure = failure;
                entry.setState(EntryState.failed);
            }
            future.set(failed);
        }
    }

    public boolean isReady(DisplayOptions options) {
        return isReady(this, keyOf(options), options);
    }

    /**
     * Shows the ready ad of these options once: its entry leaves the cache. Without one, the
     * display reports NOT_READY.
     */
    @NonNull
    public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions options) {
        CacheKey key = keyOf(options);
        AdCacheEntry entry = cacheRegistry.entries.get(key);
        // The conditional remove lets only one caller take this entry, so concurrent shows cannot
        // show the same ad twice.
        if (entry != null && entry.state == EntryState.ready && cacheRegistry.entries.remove(key, entry)) {
            AdDisplay display = entry.cachedAd.show(request, result, options);
            // A null display falls through to NOT_READY. The entry is already removed by then.
            if (display != null) {
                return display;
            }
        }
        // The caller always gets a display; this one has already sent NOT_READY.
        AdDisplay notReady = AdDisplay.newBuilder().build();
        notReady.displayEventStream.sendEvent(DisplayResult.NOT_READY);
        return notReady;
    }

    @Nullable
    public FetchFailure getLastFetchFailure(DisplayOptions options) {
        AdCacheEntry entry = cacheRegistry.entries.get(keyOf(options));
        // Null when this key has no entry, or when its last fetch succeeded.
        return entry == null ? null : entry.fetchFailure;
    }

    public static CacheKey keyOf(DisplayOptions options) {
        // Options with the same ad type, network name and instance placement id share one cache
        // entry.
        return new CacheKey(options.getAdType(), options.networkModel.name, options.networkModel.getPlacementId());
    }

    /**
     * Whether the adapter holds a ready ad under the key.
     */
    public static boolean isReady(NetworkAdapter adapter, CacheKey key, DisplayOptions options) {
        // Checks only the entry's state; nothing here checks expiry.
        AdCacheEntry entry = adapter.cacheRegistry.entries.get(key);
        return entry != null && entry.state == EntryState.ready;
    }

    public static FetchResult resultOf(AdCacheEntry entry) {
        return entry.result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getCanonicalName() + "}";
    }

    public static class ConfigurationError extends Exception {
        public ConfigurationError(String message) {
            super(message);
        }
    }

    /**
     * Told when an ad of the adapter becomes available or unavailable.
     */
    public interface AvailabilityListener {
        void onAvailabilityChange(int placementId, String network, Constants.AdType adType, boolean available);
    }

    /**
     * States of a cache entry.
     */
    public enum EntryState {
        /**
         * A fetch moves an entry to fetching, then to ready or failed. show removes a ready entry
         * from the cache.
         */
        idle,
        fetching,
        ready,
        failed
    }

    /**
     * Told of every state change of a cache entry.
     */
    public interface EntryStateListener {
        void onStateChange(AdCacheEntry entry, EntryState oldState, EntryState newState);
    }
}
