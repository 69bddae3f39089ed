package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import adserver.StandInAdServer;
import app.mediation.parser.AdUnit;
import app.mediation.parser.Placement;

/**
 * Starts the stand-in ad server on a config file (-Dexample.config=PATH, else the sample), runs
 * the example activity and prints, line by line, what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        // An unset or empty property falls back to the sample config.
        String configPath = System.getProperty("example.config", "");
        Path configFile = configPath.isEmpty() ? StandInAdServer.SAMPLE_CONFIG : Path.of(configPath);
        StandInAdServer server = new StandInAdServer(configFile, StandInAdServer.SAMPLE_EXCHANGE_REPLIES);
        server.pointSdkAtIt();
        try {
            // Must come before buildActivity, because setup() runs onCreate, which starts the SDK
            // and its adapters.
            AdapterSteps.prepare();
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            SettableFuture<MediationConfig> configFuture = MediationManager.getInstance().getMediateEndpointRequester().getConfigurationFuture();
            waitFor(configFuture::isDone);
            MediationConfig config = configFuture.get();
            print("configuration fetched from " + server.url("/config") + " (" + configFile + ")");

            // Copying the map into a TreeMap sorts the placements by key, so the printout order is
            // stable.
            for (Placement placement : new TreeMap<>(config.getMediateResponseParser().placements).values()) {
                List<String> networks = new ArrayList<>();
                for (AdUnit adUnit : placement.adUnits) {
                    for (NetworkModel model : adUnit.waterfall) {
                        networks.add(model.name);
                    }
                }
                print("placement " + placement.id + " " + placement.adType + " \"" + placement.name + "\": " + String.join(", ", networks));
            }

            AdapterPool pool = config.getAdapterPool();
            // Waits only for adapters already in startedAdapters; an empty map passes at once.
            waitFor(() -> pool.startedAdapters.values().stream().allMatch(adapter -> adapter.adapterStarted.isDone()));
            for (NetworkAdapter adapter : new TreeMap<>(pool.all).values()) {
                // An adapter with no configuration that the pool also does not return is reported
                // as absent from the configuration and gets no credential or start status.
                if (adapter.getConfiguration() == null && pool.getAdapter(adapter.getCanonicalName()) == null) {
                    print("adapter " + adapter.getCanonicalName() + ": on board " + adapter.isOnBoard() + ", not in the configuration");
                    continue;
                }
                print("adapter " + adapter.getCanonicalName() + ": on board " + adapter.isOnBoard()
                        + ", credentials found " + (adapter.getConfiguration() != null && adapter.areCredentialsAvailable())
                        + ", started " + (pool.getAdapter(adapter.getCanonicalName()) != null && adapter.adapterStarted.isDone())
                        + (adapter.startFailure == null ? "" : " (" + adapter.startFailure + ")"));
            }

            if (!configFile.equals(StandInAdServer.SAMPLE_CONFIG)) {
                // The ad steps request the sample's placements; another file shows only its own.
                return;
            }
            // The order matters: AuctionSteps requests 1001 again after AdapterSteps, and
            // fullscreen requests 1001 once more after that.
            AdapterSteps.run(activity, server);
            AuctionSteps.run(activity, server);
            BannerSteps.run(activity, server);
            fullscreen(activity, Constants.AdType.INTERSTITIAL, 1001);
            fullscreen(activity, Constants.AdType.REWARDED, 1002);
            // Waits for at least five tracking hits, then pauses half a second so later hits can
            // still arrive before the list is printed.
            waitFor(() -> server.hits.size() >= 5);
            Thread.sleep(500);
            for (String hit : server.hits) {
                print("tracking hit " + hit);
            }
            print("analytics events received " + server.eventIds());
            TestSuiteSteps.run(activity, server);
        } finally {
            server.stop();
        }
    }

    /**
     * Requests and shows one full-screen placement and prints the callbacks the activity heard.
     */
    static void fullscreen(ExampleActivity activity, Constants.AdType adType, int placementId) throws Exception {
        // Shows one full-screen placement and prints what the activity recorded.
        String id = String.valueOf(placementId);
        activity.request(adType, placementId);
        waitFor(() -> activity.callbacks.contains("onAvailable " + id) || activity.callbacks.contains("onUnavailable " + id));
        activity.show(adType, placementId);
        // onShow and onHide are awaited separately, because onShow may arrive after onHide.
        waitFor(() -> activity.callbacks.stream().anyMatch(c -> c.startsWith("onShow " + id) || c.startsWith("onShowFailure " + id)));
        waitFor(() -> activity.callbacks.contains("onHide " + id) || activity.callbacks.contains("onShowFailure " + id));
        for (String callback : activity.callbacks) {
            print("callback " + callback);
        }
        // Clears the callback list so the next placement's waits and printout start empty.
        activity.callbacks.clear();
    }

    /**
     * Runs the main looper, where the SDK and the stand-ins answer, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Gives up after 60 s. A condition that already holds returns at once, without running the
        // looper.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutException("The example timed out");
            }
            // Runs the tasks queued on the main looper, then sleeps 10 ms so work on other threads
            // can move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Every line gets the "[example] " prefix, so the example's output can be picked out of the
     * test log.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
