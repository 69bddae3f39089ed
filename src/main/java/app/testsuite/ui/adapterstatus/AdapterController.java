package app.testsuite.ui.adapterstatus;

import android.os.Handler;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.mediation.parser.AdUnit;
import app.mediation.parser.Placement;
import app.testsuite.ui.messaging.CallbackRegistry;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Feeds the status screen of one network: its instance rows (message 4), its programmatic
 * instance rows (message 5) and its test-mode state (message 8), sent again on every config
 * change.
 */
public class AdapterController {
    /**
     * The test mode last set per marketing name. Adapters have no getter for it, and a
     * controller lives only while its screen is started.
     */
    public static final Map<String, Boolean> testModes = new ConcurrentHashMap<>();

    public final String marketingName;
    public volatile NetworkAdapter networkAdapter;
    /**
     * (marketing name, test mode on); null while unknown.
     */
    public volatile Pair<String, Boolean> testModeState;
    /**
     * Runs publish on whichever thread the requester notifies on; the rows reach the screen only
     * through the handler messages.
     */
    public final Runnable configChangedListener = new Runnable() {
        @Override
        public void run() {
            publish();
        }
    };

    public AdapterController(String marketingName) {
        this.marketingName = marketingName;
        // Restores the state recorded by an earlier controller for this name, so a restarted
        // screen shows the last toggle instead of unknown.
        Boolean testMode = testModes.get(marketingName);
        this.testModeState = testMode == null ? null : new Pair<>(marketingName, testMode);
    }

    /**
     * Never null. The controller posts its messages at once and again on each config change
     * until its listener is removed from the requester.
     */
    @NonNull
    public static AdapterController forNetwork(String marketingName) {
        AdapterController controller = new AdapterController(marketingName);
        // Registered before the first publish, so a change that comes in between is not missed.
        // The caller must remove this listener when the screen stops, or the posts continue.
        MediationManager.getInstance().getMediateEndpointRequester().addConfigChangedListener(controller.configChangedListener);
        controller.publish();
        return controller;
    }

    /**
     * Called right after the status screen has set the adapter's test mode to
     * `testModeState == null || !second` (when the adapter has one), so that value is recorded
     * here; then everything is posted again.
     */
    public void reload() {
        // Uses the adapter found by the last publish. While it is null, or has no test mode,
        // nothing is recorded and only a publish happens.
        NetworkAdapter adapter = networkAdapter;
        if (adapter != null && adapter.hasTestMode()) {
            Pair<String, Boolean> state = testModeState;
            // An unknown state counts as off, so the first toggle records on: null gives true, and
            // (name, true) gives false.
            boolean enabled = state == null || !state.second;
            // Also stored in the static map, so a later controller for this network starts from
            // this value.
            testModes.put(marketingName, enabled);
            testModeState = new Pair<>(marketingName, enabled);
        }
        publish();
    }

    public final void publish() {
        MediationConfig config = MediationManager.getInstance().getMediateEndpointRequester().currentConfig();
        NetworkAdapter adapter = findAdapter(config);
        // Cached for reload, which reads it without looking the adapter up again.
        networkAdapter = adapter;

        ArrayList<InstanceRow> instanceRows = new ArrayList<>();
        ArrayList<InstanceRow> programmaticRows = new ArrayList<>();
        // With no config or no adapter, both lists stay empty and are still posted.
        if (config != null && adapter != null) {
            AdapterConfiguration configuration = adapter.getConfiguration();
            for (Placement placement : config.getMediateResponseParser().placements.values()) {
                for (AdUnit adUnit : placement.adUnits) {
                    for (NetworkModel model : adUnit.waterfall) {
                        // Waterfall entries are matched by canonical name, while the adapter
                        // itself was found by marketing name.
                        if (adapter.getCanonicalName().equals(model.name)) {
                            // Counted as programmatic the way the auction does.
                            boolean programmatic = adapter instanceof ProgrammaticNetworkAdapter
                                    && configuration != null
                                    && configuration.isProgrammatic(model.getPlacementId());
                            (programmatic ? programmaticRows : instanceRows).add(new InstanceRow(placement, model));
                        }
                    }
                }
            }
        }

        // Every publish sends all three messages in this order, even when nothing changed. Message
        // 8 carries null while the test mode is unknown.
        Handler handler = CallbackRegistry.handler;
        handler.obtainMessage(4, new Pair<>(marketingName, instanceRows)).sendToTarget();
        handler.obtainMessage(5, new Pair<>(marketingName, programmaticRows)).sendToTarget();
        handler.obtainMessage(8, testModeState).sendToTarget();
    }

    /**
     * The pool's adapter, which the config has set up; else the test suite's own one.
     */
    @Nullable
    public final NetworkAdapter findAdapter(@Nullable MediationConfig config) {
        if (config != null) {
            AdapterPool pool = config.getAdapterPool();
            // Started adapters are searched before failed ones, and the first with a matching
            // marketing name wins.
            List<NetworkAdapter> pooled = new ArrayList<>(pool.startedAdapters.values());
            pooled.addAll(pool.failedAdapters.values());
            for (NetworkAdapter adapter : pooled) {
                if (marketingName.equals(adapter.getMarketingName())) {
                    return adapter;
                }
            }
        }
        // Reached with no config, or when the pool holds no adapter of that name.
        for (NetworkAdapter adapter : AdapterStatusRepository.getInstance().adapters) {
            if (marketingName.equals(adapter.getMarketingName())) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * One waterfall entry of the network: the placement it serves and the network's instance.
     */
    public static class InstanceRow {
        public final Placement placement;
        public final NetworkModel model;

        public InstanceRow(Placement placement, NetworkModel model) {
            this.placement = placement;
            this.model = model;
        }
    }
}
