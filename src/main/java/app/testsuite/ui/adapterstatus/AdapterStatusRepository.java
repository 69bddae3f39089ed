/*
 * Keeps one lazily created, process-wide list of adapter states, built from the scanned adapter
 * classes minus the marketplace adapter and sorted by marketing name. Each time the mediation
 * configuration future completes, including after every config change, configListener runs on the
 * cached executor. It clears the configured flags, refills them and the credentials from the
 * pool's started and failed adapters, and publishes the shown subset through CallbackRegistry's
 * main-looper handler. AdapterStatusTask reads the same adapters and statuses, fills in missing
 * activities and permissions, and publishes through publishStatus too.
 */
package app.testsuite.ui.adapterstatus;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.testsuite.ui.messaging.CallbackRegistry;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.adapter.AdapterScanner;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdapterStatusRepository {
    /**
     * Build.PRODUCT prefixes matched with startsWith, so a product such as "sdk_x86" counts as an
     * emulator through "sdk".
     */
    public static final Collection<String> emulatorProducts = new HashSet<>();

    static {
        emulatorProducts.add("vbox86tp");
        emulatorProducts.add("vbox86p");
        emulatorProducts.add("google_sdk");
        emulatorProducts.add("sdk");
    }

    /**
     * Set on the first getInstance call and reused afterwards.
     */
    public static AdapterStatusRepository instance;
    public final List<NetworkAdapter> adapters = new ArrayList<>();
    public final List<AdapterState> statuses = new ArrayList<>();
    public final Handler handler;
    /**
     * Set by AdapterStatusTask after its first activity scan that had an app context, so that scan
     * happens once.
     */
    public boolean activitiesChecked = false;


    public AdapterStatusRepository() {
        // Posting through the registry handler delivers status messages on the main looper to
        // whichever callbacks are registered for each message id.
        this.handler = CallbackRegistry.handler;
        for (Class<?> klass : AdapterScanner.getAdapterClasses()) {
            NetworkAdapter adapter = NetworkAdapter.createAdapterFromKlass(klass);
            // The marketplace adapter gets no state, but its configuration still counts toward
            // hasUser in updateFromAdapters.
            if (!isFyberMarketplace(adapter)) {
                adapters.add(adapter);
            }
        }

        boolean isEmulator = isEmulator();

        for (NetworkAdapter adapter : adapters) {
            // Off-board adapters keep an empty version.
            String marketingVersion = "";
            if (adapter.isOnBoard()) {
                marketingVersion = adapter.getMarketingVersion();
            }

            AdapterState adapterState = new AdapterState(
                    adapter.isOnBoard(),
                    adapter.getAdapterDisabledReason(),
                    adapter.getNetwork(),
                    adapter.getMarketingName(),
                    adapter.getClass(),
                    adapter.getIconResource(),
                    marketingVersion,
                    adapter.getInstanceNameResource()
            );

            adapterState.setTestMode(adapter.hasTestMode());
            adapterState.setEmulator(isEmulator);
            statuses.add(adapterState);
        }

        // Sorting by marketing name fixes the published order; String.compareTo is case-sensitive,
        // so uppercase names sort before lowercase ones.
        Collections.sort(statuses, new Comparator<AdapterState>() {
            @Override
            public int compare(AdapterState lhs, AdapterState rhs) {
                return lhs.marketingName.compareTo(rhs.marketingName);
            }
        });

        final MediateEndpointRequester requester = MediationManager.getInstance().getMediateEndpointRequester();
        // Instance field initializers run before this constructor body, so configListener and
        // executor are already set even though they are declared further down.
        requester.getConfigurationFuture().addListener(configListener, executor);
        requester.addConfigChangedListener(new Runnable() {
            @Override
            public void run() {
                // Each config change re-registers on the cache future, so states follow every new
                // configuration and not just the first one.
                requester.configurationCacheFuture.addListener(configListener, executor);
            }
        });
    }

    public final SettableFuture.Listener<MediationConfig> configListener = new SettableFuture.Listener<MediationConfig>() {
        @Override
        public void onComplete(MediationConfig mediationConfig, Throwable throwable) {
            // A null config only logs, leaving the previous states and the last published status
            // as they were.
            if (mediationConfig != null) {
                // Clearing every flag first means an adapter absent from the new pool is dropped
                // from the published list unless it is sdkIntegrated.
                for (AdapterState state : statuses) {
                    state.configured = false;
                }

                AdapterPool pool = mediationConfig.getAdapterPool();
                // Failed adapters are merged with started ones, so an adapter that failed to start
                // can still be marked configured.
                List<NetworkAdapter> networkAdapters = new ArrayList<NetworkAdapter>(pool.startedAdapters.values());
                networkAdapters.addAll(pool.failedAdapters.values());

                boolean hasUser = updateFromAdapters(networkAdapters);
                publishStatus();

                if (hasUser) {
                    // Message 6 carries no data and is only sent when some pooled adapter, the
                    // marketplace one included, has a configuration.
                    handler.sendEmptyMessage(6);
                }
            } else {
                Logger.error("AdapterStatusRepository - Error while retrieving mediate configuration");
            }
        }
    };

    public final ExecutorService executor = Executors.newCachedThreadPool();


    public static boolean isFyberMarketplace(@NonNull NetworkAdapter adapter) {
        return adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName());
    }


    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static AdapterStatusRepository getInstance() {
        if (instance == null) {
            instance = new AdapterStatusRepository();
        }
        return instance;
    }

    public static boolean isEmulator() {
        final String product = Build.PRODUCT;
        for (String emulator : emulatorProducts) {
            if (product.startsWith(emulator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search over the sorted list; returns the first state whose name matches exactly, or
     * null when none does.
     */
    @Nullable
    public AdapterState findByMarketingName(final String name) {
        for (final AdapterState state : statuses) {
            if (state.marketingName.equals(name)) {
                return state;
            }
        }
        return null;
    }


    public final void publishStatus() {
        final List<AdapterState> data = new LinkedList<>();
        int notReadyCount = 0;

        for (final AdapterState state : statuses) {
            // Only configured or SDK-integrated states are shown; with 3 shown and 1 unhealthy,
            // message 2 gets arg1 = 1 and arg2 = 3.
            if (state.configured || state.sdkIntegrated) {
                data.add(state);
                if (!state.isHealthy()) {
                    ++notReadyCount;
                }
            }
        }

        Message message = this.handler.obtainMessage(1);
        // Receivers get a read-only view of the list, though the AdapterState objects inside are
        // still the shared, mutable ones.
        message.obj = Collections.unmodifiableList(data);
        handler.sendMessage(message);

        message = this.handler.obtainMessage(2, notReadyCount, data.size());
        handler.sendMessage(message);
    }

    /**
     * Returns true if any matched adapter or the marketplace adapter has a configuration; adapters
     * whose marketing name matches no state are otherwise ignored.
     */
    public final boolean updateFromAdapters(final List<NetworkAdapter> adapters) {
        boolean hasUser = false;

        for (int i = 0; i < adapters.size(); i++) {
            final NetworkAdapter adapter = adapters.get(i);

            AdapterState state = this.findByMarketingName(adapter.getMarketingName());
            if (state != null) {
                final boolean hasConfig = adapter.getConfiguration() != null;
                hasUser = hasUser || hasConfig;
                state.credentialsFound = adapter.areCredentialsAvailable();
                state.configured = hasConfig;
                // Without available credentials the list is set empty rather than left holding
                // values from an earlier config.
                state.credentials = state.credentialsFound ? adapter.getCredentialsInfo() : Collections.<String>emptyList();

            } else if (adapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                hasUser = hasUser || adapter.getConfiguration() != null;
            }

        }
        return hasUser;
    }
}
