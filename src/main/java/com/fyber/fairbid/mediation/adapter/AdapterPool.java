package com.fyber.fairbid.mediation.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import app.fmp.adapter.FyberMarketplaceAdapter;

/**
 * Holds one adapter per network, keyed by canonical name, and starts those the mediation
 * configuration names. Started adapters are in startedAdapters, those that could not start in
 * failedAdapters (with the reason in startFailure).
 */
public class AdapterPool {
    public final Map<String, NetworkAdapter> startedAdapters = new ConcurrentHashMap<>();
    public final Map<String, NetworkAdapter> failedAdapters = new ConcurrentHashMap<>();
    /**
     * Every adapter of the SDK.
     */
    public final Map<String, NetworkAdapter> all = new ConcurrentHashMap<>();
    public final ContextReference contextRef;
    public final ExecutorService uiThreadExecutor;
    public final ScheduledExecutorService executor;

    public AdapterPool(ContextReference contextRef, ExecutorService uiThreadExecutor, ScheduledExecutorService executor) {
        this.contextRef = contextRef;
        this.uiThreadExecutor = uiThreadExecutor;
        this.executor = executor;
        for (Class<?> klass : AdapterScanner.getAdapterClasses()) {
            // The marketplace adapter is left out of the reflective loop because it is built below
            // with the context reference.
            if (klass != FyberMarketplaceAdapter.class) {
                NetworkAdapter adapter = NetworkAdapter.createAdapterFromKlass(klass);
                // If two adapters share a canonical name, the later one replaces the earlier. The
                // marketplace is put last, so it wins any clash.
                all.put(adapter.getCanonicalName(), adapter);
            }
        }
        NetworkAdapter marketplace = new FyberMarketplaceAdapter(contextRef);
        all.put(marketplace.getCanonicalName(), marketplace);
    }

    /**
     * The started adapter of the network (also one whose asynchronous start is still under way),
     * or null when the network is not on board.
     */
    @Nullable
    public NetworkAdapter getAdapter(String canonicalName) {
        return getAdapter(canonicalName, true);
    }

    /**
     * With started false, any adapter of the SDK for that network.
     */
    @Nullable
    public NetworkAdapter getAdapter(String canonicalName, boolean started) {
        if (canonicalName == null) {
            return null;
        }
        if (!started) {
            return all.get(canonicalName);
        }
        NetworkAdapter adapter = startedAdapters.get(canonicalName);
        // A start that is still pending returns the adapter. A start that completed with false or
        // null, or that failed, returns null.
        if (adapter != null && adapter.adapterStarted.isDone() && !Boolean.TRUE.equals(startResult(adapter))) {
            return null;
        }
        return adapter;
    }

    /**
     * Any failure while reading the start future, including interruption, counts as a failed
     * start.
     */
    private static Boolean startResult(NetworkAdapter adapter) {
        try {
            return adapter.adapterStarted.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Configures and starts every adapter the configuration names, and the marketplace adapter,
     * which the exchange always needs. An adapter already started only takes the new
     * configuration.
     */
    public void configureAdapters(List<AdapterConfiguration> configurations) {
        String marketplaceName = Network.FYBERMARKETPLACE.getCanonicalName();
        boolean marketplaceConfigured = false;
        for (AdapterConfiguration configuration : configurations) {
            // This records whether the configuration names the marketplace, so it is not started a
            // second time below.
            marketplaceConfigured |= marketplaceName.equals(configuration.getName());
            startAdapter(configuration.getName(), configuration);
        }
        if (!marketplaceConfigured) {
            // Without an entry of its own, the marketplace starts with a null configuration.
            startAdapter(marketplaceName, null);
        }
    }

    private void startAdapter(String name, AdapterConfiguration configuration) {
        NetworkAdapter adapter = all.get(name);
        if (adapter == null) {
            Logger.warn("AdapterPool - no adapter for network " + name);
            return;
        }
        // An adapter that is already started is neither configured nor started again. Only its
        // configuration field is swapped.
        if (startedAdapters.containsKey(name)) {
            adapter.configuration = configuration;
            return;
        }
        // Configuration comes before the on-board check, so a disabled adapter still holds its
        // configuration.
        adapter.configure(configuration, contextRef, uiThreadExecutor, executor);
        if (!adapter.isOnBoard()) {
            disable(name, adapter, "The " + adapter.getMarketingName() + " SDK is not on board");
            return;
        }
        try {
            // Consent is read once, at start time.
            adapter.start(getGdprConsent());
            adapter.startFailure = null;
            // A network that failed under an earlier configuration moves to startedAdapters once
            // it starts.
            failedAdapters.remove(name);
            startedAdapters.put(name, adapter);
            Logger.debug("AdapterPool - started " + name);
        } catch (NetworkAdapter.ConfigurationError e) {
            disable(name, adapter, e.getMessage());
        } catch (RuntimeException e) {
            Logger.error("AdapterPool - " + name + " failed to start", e);
            disable(name, adapter, String.valueOf(e.getMessage()));
        }
    }

    private void disable(String name, NetworkAdapter adapter, String reason) {
        Logger.warn("AdapterPool - " + name + " disabled: " + reason);
        adapter.startFailure = reason;
        failedAdapters.put(name, adapter);
    }

    /**
     * The stored consent: -1 unknown, 0 no, 1 yes.
     */
    public int getGdprConsent() {
        Context app = contextRef.getApp();
        if (app == null) {
            return -1;
        }
        // Missing preferences or a missing key both give -1.
        return app.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE).getInt("gdpr_consent", -1);
    }
}
