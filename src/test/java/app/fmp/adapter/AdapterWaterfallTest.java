/*
 * Runs one full waterfall scenario for each network adapter, through the public request and show
 * flow of a started SDK. A single listener records every callback as text, and assertions search
 * those strings. Placement 1 holds only the tested network and must become available, then show,
 * hide and, for rewarded, complete. Placement 2 puts the network's "nofill-" instance first and
 * another network next. It must still become available, and the tested adapter's cache entry must
 * hold the expected failure.
 */
package app.fmp.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import mediation.waterfall.cache.CacheKey;
import testsupport.RecordingListener;
import testsupport.StartedSdk;

/**
 * Each network adapter in the waterfall of a started SDK, against its stand-in: placement 1 is the
 * network alone and fills, placement 2 has it answer no fill first and another network next.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AdapterWaterfallTest {

    /**
     * Each row gives the network, its credential JSON, the ad type to test, and the RequestFailure
     * its no-fill instance must record. Verizon is the one row that expects UNKNOWN instead of
     * NO_FILL.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> adapters() {
        return Arrays.asList(new Object[][]{
                {Network.APPLOVIN, "{\"sdk_key\": \"k\"}", Constants.AdType.INTERSTITIAL, RequestFailure.NO_FILL},
                {Network.CHARTBOOST, "{\"app_id\": \"a\", \"app_signature\": \"s\"}", Constants.AdType.REWARDED, RequestFailure.NO_FILL},
                {Network.IRONSOURCE, "{\"app_id\": \"a\"}", Constants.AdType.INTERSTITIAL, RequestFailure.NO_FILL},
                {Network.MINTEGRAL, "{\"app_id\": \"a\", \"app_key\": \"k\"}", Constants.AdType.REWARDED, RequestFailure.NO_FILL},
                {Network.TAPJOY, "{\"sdk_key\": \"k\"}", Constants.AdType.INTERSTITIAL, RequestFailure.NO_FILL},
                {Network.UNITYADS, "{\"game_id\": \"g\"}", Constants.AdType.REWARDED, RequestFailure.NO_FILL},
                {Network.VERIZON, "{\"site_id\": \"s\"}", Constants.AdType.INTERSTITIAL, RequestFailure.UNKNOWN},
                {Network.VUNGLE, "{\"app_id\": \"a\"}", Constants.AdType.REWARDED, RequestFailure.NO_FILL},
        });
    }

    private final Network network;
    private final String configuration;
    private final Constants.AdType type;
    private final RequestFailure noFill;
    /**
     * A new listener for each run, since the runner builds one test instance per parameter row.
     */
    private final RecordingListener listener = new RecordingListener();
    private StartedSdk sdk;

    public AdapterWaterfallTest(Network network, String configuration, Constants.AdType type, RequestFailure noFill) {
        this.network = network;
        this.configuration = configuration;
        this.type = type;
        this.noFill = noFill;
    }

    @After
    public void tearDown() {
        // UnityAds.placements is static and filled in every run, so it is cleared here to keep one
        // network's placement ids out of the next run.
        sdk.server.stop();
        UnityAds.placements.clear();
    }

    @Test
    public void fillsShowsAndGivesWayOnNoFill() throws Exception {
        String name = network.getCanonicalName();
        // The other network that fills placement 2 after the no fill.
        String next = network == Network.APPLOVIN ? "vungle" : "applovin";
        String nextConfiguration = network == Network.APPLOVIN ? "{\"app_id\": \"a\"}" : "{\"sdk_key\": \"k\"}";
        String typeName = type.name().toLowerCase();
        // Both placement ids are registered in the static UnityAds list before start, which is why
        // tearDown clears it.
        UnityAds.placements.addAll(Arrays.asList(name + "-fill", "nofill-" + name));
        sdk = StartedSdk.start("{\"networks\": [{\"name\": \"" + name + "\", \"configuration\": " + configuration + "},"
                + " {\"name\": \"" + next + "\", \"configuration\": " + nextConfiguration + "}],"
                + "\"placements\": ["
                + " {\"id\": 1, \"type\": \"" + typeName + "\", \"ad_units\": [{\"id\": 1, \"waterfall\": ["
                + "   {\"network\": \"" + name + "\", \"id\": 11, \"placement_id\": \"" + name + "-fill\"}]}]},"
                + " {\"id\": 2, \"type\": \"" + typeName + "\", \"ad_units\": [{\"id\": 2, \"waterfall\": ["
                + "   {\"network\": \"" + name + "\", \"id\": 21, \"placement_id\": \"nofill-" + name + "\"},"
                + "   {\"network\": \"" + next + "\", \"id\": 22, \"placement_id\": \"next\"}]}]}"
                + "]}");
        // The same listener serves both ad types, so the "onAvailable 1" style checks do not
        // depend on the type.
        FairBid.interstitial.listener.set(listener);
        FairBid.rewarded.listener.set(listener);

        request(1);
        assertTrue(listener.calls.toString(), listener.has("onAvailable 1"));
        MediationRequest show = new MediationRequest(type, 1);
        // The options attach user "u1" to the show request.
        show.rewardedOptions = new RewardedOptions(Collections.singletonMap("user", "u1"));
        MediationManager.getInstance().show(show);
        // The first wait ends on either hide or show failure, so a failed show does not hang the
        // test. The second wait makes sure an onShow line was recorded before the asserts read it.
        StartedSdk.waitFor(() -> listener.has("onHide 1") || listener.has("onShowFailure 1"));
        StartedSdk.waitFor(() -> listener.calls.stream().anyMatch(c -> c.startsWith("onShow 1")));
        // The onShow line must carry the network's marketing name, which shows that this network
        // served the impression.
        assertTrue(listener.calls.toString(), listener.has("onShow 1 " + network.getMarketingName()));
        assertTrue(listener.calls.toString(), listener.has("onHide 1"));
        if (type == Constants.AdType.REWARDED) {
            // Only rewarded shows report completion, and the reward must be granted ("true").
            assertTrue(listener.calls.toString(), listener.has("onCompletion 1 true"));
        }

        request(2);
        // Placement 2 must still become available even though its first entry answered no fill,
        // with the next network serving it.
        assertTrue(listener.calls.toString(), listener.has("onAvailable 2"));
        NetworkAdapter adapter = sdk.config().getAdapterPool().getAdapter(name);
        // The cache key is type, network name and placement id. The failure recorded under the
        // no-fill instance must be that row's expected RequestFailure.
        assertEquals(noFill, adapter.cacheRegistry.entries.get(new CacheKey(type, name, "nofill-" + name)).fetchFailure.requestFailure);
    }

    private void request(int placementId) throws Exception {
        MediationManager.getInstance().request(new MediationRequest(type, placementId));
        // The wait ends on either outcome, so an unavailable placement fails the assertion that
        // follows instead of timing out.
        StartedSdk.waitFor(() -> listener.has("onAvailable " + placementId) || listener.has("onUnavailable " + placementId));
    }
}
