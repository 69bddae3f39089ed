package com.fyber.fairbid.mediation.config;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AnalyticsTracker;
import app.mediation.parser.MediationResponseParser;
import app.mediation.parser.state.NetworkStateCache;
import app.util.MetricsCollector;

/**
 * Fetches the mediation configuration from the endpoint, applies it to the adapter pool and
 * publishes it through the current configuration future.
 */
public class MediateEndpointRequester {
    /**
     * Upper bound of one endpoint call, in seconds.
     */
    public static final long REQUEST_TIMEOUT_SECONDS = 30;

    public final AdapterPool pool;
    public final ContextReference contextRef;
    public final ScheduledExecutorService executorService;
    public final String endpointUrl;
    /**
     * The current configuration; a new configuration replaces a completed future with a new one.
     */
    public volatile SettableFuture<MediationConfig> configurationCacheFuture = SettableFuture.create();
    /**
     * Run after every new configuration.
     */
    public final Collection<Runnable> configChangedListeners = new CopyOnWriteArrayList<>();
    public final ImpressionsStore impressionsStore = new ImpressionsStore();
    /**
     * Network state shared by every configuration, so frequency limits count across refreshes.
     */
    public final NetworkStateCache stateCache = new NetworkStateCache();

    public MediateEndpointRequester(AdapterPool pool, ContextReference contextRef,
                                    ScheduledExecutorService executorService, String endpointUrl) {
        this.pool = pool;
        this.contextRef = contextRef;
        this.executorService = executorService;
        this.endpointUrl = endpointUrl;
    }

    /**
     * The current configuration future.
     */
    public SettableFuture<MediationConfig> getConfigurationFuture() {
        return configurationCacheFuture;
    }

    public void addConfigChangedListener(Runnable configChangedListener) {
        configChangedListeners.add(configChangedListener);
    }

    /**
     * Calls the endpoint once, on the calling thread, and returns the configuration it published.
     * Throws when the endpoint cannot be reached or its reply is not a mediation configuration;
     * until a first configuration arrives, the current future then fails too.
     */
    @NonNull
    public MediationConfig fetchConfiguration() {
        // Each call has its own future. The shared future is only completed by publish, or below
        // when no configuration has arrived yet.
        final SettableFuture<MediationConfig> attempt = SettableFuture.create();
        Logger.debug("MediateEndpointRequester - requesting " + endpointUrl);
        HttpClient.createHttpConnectionBuilder(endpointUrl).withResponseHandler(new HttpClient.ResponseHandler() {
            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, String body) {
                try {
                    attempt.set(onReply(statusCode, body));
                } catch (Exception e) {
                    attempt.setException(e);
                }
            }

            @Override
            public void onError(Exception e) {
                attempt.setException(e);
            }
        }).build().trigger(Runnable::run);

        Throwable failure;
        try {
            // The wait is bounded by 30 seconds. A timeout is handled like any other failure.
            return attempt.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped so the log and the thrown exception show the reply or
            // connection error itself.
            failure = e.getCause() != null ? e.getCause() : e;
        } catch (InterruptedException | TimeoutException e) {
            failure = e;
        }
        Logger.error("MediateEndpointRequester - could not get the mediation configuration from " + endpointUrl, failure);
        synchronized (this) {
            // Only a future that is still pending is failed. Once a configuration has been
            // published, a failed refresh leaves it in use.
            if (!configurationCacheFuture.isDone()) {
                configurationCacheFuture.setException(failure);
            }
        }
        throw new IllegalStateException("No mediation configuration: " + failure, failure);
    }

    private MediationConfig onReply(int statusCode, String body) throws IOException, JSONException {
        // Any status outside 200–299 is rejected. For example, 304 / 100 is 3.
        if (statusCode / 100 != 2) {
            throw new IOException("The mediation endpoint replied with status " + statusCode);
        }
        JSONObject json = new JSONObject(body);
        // The reply needs at least one of the three keys, so an empty object such as {} is
        // rejected.
        if (!json.has("placements") && !json.has("networks") && !json.has("sdk_configuration")) {
            throw new JSONException("The reply is not a mediation configuration");
        }
        MediationResponseParser parser = new MediationResponseParser(json, pool, stateCache, executorService,
                contextRef, new MetricsCollector());
        MediationConfig config = new MediationConfig(parser, pool);
        // Adapters take the new configuration before it is published. If a later step throws,
        // nothing is published, but the adapters keep what they took.
        pool.configureAdapters(parser.getAdapterConfigurations());
        AnalyticsTracker.getInstance().setFallbackProvider(parser.getSdkConfiguration().getConfig("events", null));
        publish(config);
        return config;
    }

    /**
     * The configuration in use, or null when none has arrived yet.
     */
    public MediationConfig currentConfig() {
        // The volatile field is read once, so the isDone check and get apply to the same future.
        SettableFuture<MediationConfig> current = configurationCacheFuture;
        if (!current.isDone()) {
            return null;
        }
        try {
            return current.get();
        } catch (Exception e) {
            // A failed future reads as no configuration.
            return null;
        }
    }

    private void publish(MediationConfig config) {
        // The lock keeps two replies from interleaving the carry-over with the replacement of the
        // future.
        synchronized (this) {
            MediationConfig previous = currentConfig();
            if (previous != null) {
                // Fills requested under the previous configuration stay available to show.
                config.getMediateResponseParser().pendingRequests.putAll(previous.getMediateResponseParser().pendingRequests);
            }
            // A completed future cannot be set again, so a new one replaces it. Holders of the old
            // future keep the old configuration. A pending first future is completed in place, so
            // callers already waiting on it receive the first configuration.
            if (configurationCacheFuture.isDone()) {
                configurationCacheFuture = SettableFuture.create();
            }
            configurationCacheFuture.set(config);
        }
        Logger.debug("MediateEndpointRequester - new mediation configuration: " + config.getMediateResponseParser());
        // Listeners run outside the lock, on the thread that handled the reply. The copy-on-write
        // list lets a listener add listeners; those only run on the next change.
        for (Runnable listener : configChangedListeners) {
            listener.run();
        }
    }

    /**
     * Counts the recorded impressions per placement, ad unit and network instance.
     */
    public static class ImpressionsStore {
        public final Map<String, Long> counts = new ConcurrentHashMap<>();

        public long getImpressions(int placementId, int adUnitId, int instanceId) {
            Long count = counts.get(key(placementId, adUnitId, instanceId));
            return count == null ? 0L : count;
        }

        public void addImpression(int placementId, int adUnitId, int instanceId) {
            // merge is atomic per key in ConcurrentHashMap, so concurrent impressions are all
            // counted.
            counts.merge(key(placementId, adUnitId, instanceId), 1L, Long::sum);
        }

        private static String key(int placementId, int adUnitId, int instanceId) {
            // For example, (12, 3, 4) gives "12/3/4". The separators keep it apart from (1, 23,
            // 4).
            return placementId + "/" + adUnitId + "/" + instanceId;
        }
    }
}
