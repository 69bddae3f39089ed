/*
 * Starts the SDK from JSON configurations and checks what each network adapter does at start. With
 * every network configured, startAll waits until nine adapters have started: the eight declared
 * networks and one more. One test checks the exact startFailure text recorded for adapters that
 * lack a credential or appear in no waterfall. Another stores a GDPR consent of 0 before start and
 * reads how each network's static consent field was set. The last reads programmatic session info
 * and loads bid markup through performNetworkFetch for Mintegral and Tapjoy.
 */
package app.fmp.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.MIntegralSDK;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import testsupport.StartedSdk;

/**
 * The adapters' start through a started SDK: credentials and placements they require, the consent
 * they pass on, and the programmatic session info and bid loads of Mintegral and Tapjoy.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterStartTest {

    /**
     * Every network with credentials, all in the waterfall of placement 1.
     */
    private static final String ALL = "{\"networks\": ["
            + "{\"name\": \"applovin\", \"configuration\": {\"sdk_key\": \"k\"}},"
            + "{\"name\": \"chartboost\", \"configuration\": {\"app_id\": \"a\", \"app_signature\": \"s\"}},"
            + "{\"name\": \"ironsource\", \"configuration\": {\"app_id\": \"a\"}},"
            + "{\"name\": \"mintegral\", \"configuration\": {\"app_id\": \"mt-app\", \"app_key\": \"k\"}},"
            + "{\"name\": \"tapjoy\", \"configuration\": {\"sdk_key\": \"tj-key\"}},"
            + "{\"name\": \"unityads\", \"configuration\": {\"game_id\": \"g\"}},"
            + "{\"name\": \"verizon\", \"configuration\": {\"site_id\": \"s\"}},"
            + "{\"name\": \"vungle\", \"configuration\": {\"app_id\": \"a\"}}],"
            + "\"placements\": [{\"id\": 1, \"type\": \"rewarded\", \"ad_units\": [{\"id\": 1, \"waterfall\": ["
            + "{\"network\": \"applovin\", \"id\": 1, \"placement_id\": \"al\"},"
            + "{\"network\": \"chartboost\", \"id\": 2, \"placement_id\": \"cb\"},"
            + "{\"network\": \"ironsource\", \"id\": 3, \"placement_id\": \"is\"},"
            + "{\"network\": \"mintegral\", \"id\": 4, \"placement_id\": \"mt\"},"
            + "{\"network\": \"tapjoy\", \"id\": 5, \"placement_id\": \"tj\"},"
            + "{\"network\": \"unityads\", \"id\": 6, \"placement_id\": \"ua\"},"
            + "{\"network\": \"verizon\", \"id\": 7, \"placement_id\": \"vz\"},"
            + "{\"network\": \"vungle\", \"id\": 8, \"placement_id\": \"vg\"}]}]}]}";

    /**
     * Each test assigns this through StartedSdk.start, and tearDown stops its server.
     */
    private StartedSdk sdk;

    @After
    public void tearDown() {
        sdk.server.stop();
    }

    /**
     * Starts the SDK with ALL and blocks until every started adapter's adapterStarted future is
     * done. The count of nine is one more than the eight networks declared in ALL.
     */
    private AdapterPool startAll() throws Exception {
        sdk = StartedSdk.start(ALL);
        AdapterPool pool = sdk.config().getAdapterPool();
        StartedSdk.waitFor(() -> pool.startedAdapters.size() == 9 && pool.startedAdapters.values().stream().allMatch(a -> a.adapterStarted.isDone()));
        return pool;
    }

    /**
     * An adapter that cannot start must be missing from getAdapter and have its reason stored in
     * failedAdapters.
     */
    @Test
    public void missingCredentialsOrPlacementsKeepAdaptersOff() throws Exception {
        // Five networks without credentials (in a waterfall), three with credentials but in none.
        sdk = StartedSdk.start("{\"networks\": ["
                + "{\"name\": \"applovin\", \"configuration\": {}}, {\"name\": \"ironsource\", \"configuration\": {}},"
                + "{\"name\": \"tapjoy\", \"configuration\": {}}, {\"name\": \"verizon\", \"configuration\": {}},"
                + "{\"name\": \"vungle\", \"configuration\": {}},"
                + "{\"name\": \"chartboost\", \"configuration\": {\"app_id\": \"a\", \"app_signature\": \"s\"}},"
                + "{\"name\": \"mintegral\", \"configuration\": {\"app_id\": \"a\", \"app_key\": \"k\"}},"
                + "{\"name\": \"unityads\", \"configuration\": {\"game_id\": \"g\"}}],"
                + "\"placements\": [{\"id\": 1, \"type\": \"interstitial\", \"ad_units\": [{\"id\": 1, \"waterfall\": ["
                + "{\"network\": \"applovin\", \"id\": 1, \"placement_id\": \"al\"},"
                + "{\"network\": \"ironsource\", \"id\": 2, \"placement_id\": \"is\"},"
                + "{\"network\": \"tapjoy\", \"id\": 3, \"placement_id\": \"tj\"},"
                + "{\"network\": \"verizon\", \"id\": 4, \"placement_id\": \"vz\"},"
                + "{\"network\": \"vungle\", \"id\": 5, \"placement_id\": \"vg\"}]}]}]}");
        AdapterPool pool = sdk.config().getAdapterPool();
        // The key is also the message of assertNull, so a failure names the network. LinkedHashMap
        // makes the checks run in the order listed.
        Map<String, String> reasons = new LinkedHashMap<>();
        // These five start failures come from a missing credential key. The texts must match
        // exactly, including spacing and wording.
        reasons.put("applovin", "Applovin applovinSdk key is missing. Applovin applovinSdk will not start.");
        reasons.put("ironsource", "No App Key for Iron Source");
        reasons.put("tapjoy", "No SDK Key for Tapjoy");
        reasons.put("verizon", "No Site ID for Verizon");
        reasons.put("vungle", "Vungle App ID not present.");
        // These three have credentials but no waterfall entry, so they fail for lack of placements
        // instead.
        reasons.put("chartboost", "No placements for Chartboost");
        reasons.put("mintegral", "No placements for Mintegral");
        reasons.put("unityads", "No placements for UnityAds");
        for (Map.Entry<String, String> reason : reasons.entrySet()) {
            assertNull(reason.getKey(), pool.getAdapter(reason.getKey()));
            assertEquals(reason.getValue(), pool.failedAdapters.get(reason.getKey()).startFailure);
        }
    }

    @Test
    public void storedConsentReachesTheNetworks() throws Exception {
        // gdpr_consent is stored as 0 in the "fairbid.privacy" preferences before start. commit()
        // writes synchronously, so the value is in place when the SDK reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE)
                .edit().putInt("gdpr_consent", 0).commit();
        // Each network's static consent field is reset to null first, so the assertions below pass
        // only if this start wrote them. Vungle's initialized flag is also cleared, as its start
        // depends on it.
        AppLovinPrivacySettings.hasUserConsent = null;
        Chartboost.piDataUseConsent = null;
        IronSource.consent = null;
        MIntegralSDK.consentStatus = null;
        Tapjoy.userConsent = null;
        MetaData.committed.clear();
        Vungle.consent = null;
        Vungle.initialized = false;
        startAll();
        // The single stored 0 reaches each network in its own form: false, NO_BEHAVIORAL, the
        // integer 0, the string "0", a false under "gdpr.consent" in committed MetaData, and
        // OPTED_OUT.
        assertFalse(AppLovinPrivacySettings.hasUserConsent);
        assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.piDataUseConsent);
        assertFalse(IronSource.consent);
        assertEquals(0, (int) MIntegralSDK.consentStatus);
        assertEquals("0", Tapjoy.userConsent);
        assertEquals(false, MetaData.committed.get("gdpr.consent"));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consent);
    }

    @Test
    public void mintegralAndTapjoyBidOnStartedSessions() throws Exception {
        AdapterPool pool = startAll();
        MintegralAdapter mintegral = (MintegralAdapter) pool.getAdapter("mintegral");
        TapjoyAdapter tapjoy = (TapjoyAdapter) pool.getAdapter("tapjoy");

        // Mintegral's session info takes its app id from the "app_id" credential, "mt-app".
        // Tapjoy's takes it from its "sdk_key", "tj-key".
        ProgrammaticSessionInfo mintegralSession = mintegral.getProgrammaticSessionInfo(model("mintegral"));
        assertEquals("mt-app", mintegralSession.appId);
        ProgrammaticSessionInfo tapjoySession = tapjoy.getProgrammaticSessionInfo(model("tapjoy"));
        assertEquals("tj-key", tapjoySession.appId);

        // A bid's markup loads through the bid handler, and its id and ext_data reach the placement.
        DisplayableFetchResult mintegralBid = bidLoad(mintegral, "mt", "mt-markup");
        // A bid load must produce a rewarded ad that is ready, with the bid reward handler kept in
        // its fetch state.
        assertTrue(((MintegralAdapter.RewardedCachedAd) mintegralBid.getCachedAd()).isReady());
        assertTrue(((MintegralAdapter.RewardedCachedAd) mintegralBid.getCachedAd()).fetchState.bidRewardHandler != null);
        // Tapjoy's markup is JSON, and its "id" of "bid-1" must end up in the cached ad's
        // placement auctionData.
        DisplayableFetchResult tapjoyBid = bidLoad(tapjoy, "tj", "{\"id\": \"bid-1\", \"ext_data\": \"sig\"}");
        assertEquals("bid-1", ((TapjoyAdapter.TapjoyCachedAd) tapjoyBid.getCachedAd()).placement.auctionData.get("id"));
    }

    /**
     * Finds the named network's entry in the first ad unit of placement 1. get() throws
     * NoSuchElementException if the network is not in that waterfall.
     */
    private NetworkModel model(String network) throws Exception {
        return sdk.config().getMediateResponseParser().getPlacement(1).getFirstAdUnit().waterfall.stream()
                .filter(m -> m.name.equals(network)).findFirst().get();
    }

    /**
     * Unlike a waterfall fetch, this sets a PMNAd carrying the markup and a price of 1.0, and sets
     * no placement. The helper asserts success, so callers get a result with a cached ad.
     */
    private static DisplayableFetchResult bidLoad(NetworkAdapter adapter, String instanceId, String markup) throws Exception {
        FetchOptions.Builder options = FetchOptions.builder(adapter.getCanonicalName(), Constants.AdType.REWARDED);
        options.networkInstanceId = instanceId;
        options.pmnAd = new PMNAd(markup, adapter.getCanonicalName(), 1.0);
        SettableFuture<DisplayableFetchResult> future = adapter.performNetworkFetch(new FetchOptions(options));
        StartedSdk.waitFor(future::isDone);
        assertTrue(future.get().isSuccess());
        return future.get();
    }
}
