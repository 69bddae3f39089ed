/*
 * Checks how fetched ads are shown through the adapter pool of a started SDK. Setup configures
 * Chartboost and Mintegral in an interstitial and a rewarded waterfall, then waits until every
 * started adapter has finished starting. Each test fetches through performNetworkFetch, or builds
 * Mintegral's handlers directly, and reads the first event of the display stream. That event's
 * success or failure is what each test asserts on.
 */
package app.fmp.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Executors;

import app.fmp.auction.VampAuctionResponse;
import testsupport.StartedSdk;

/**
 * Shows of ads the adapters fetched, against their stand-ins: which ad a show reports on, and a
 * show that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterShowTest {

    /**
     * The loops below run each case once per full-screen type.
     */
    private static final Constants.AdType[] FULLSCREEN = {Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED};

    private StartedSdk sdk;
    private AdapterPool pool;

    @Before
    public void setUp() throws Exception {
        // The JSON declares only Chartboost and Mintegral. The pool still ends up with three
        // started adapters, and the tests below also reach "marketplace" through it.
        sdk = StartedSdk.start("{\"networks\": ["
                + "{\"name\": \"chartboost\", \"configuration\": {\"app_id\": \"a\", \"app_signature\": \"s\"}},"
                + "{\"name\": \"mintegral\", \"configuration\": {\"app_id\": \"a\", \"app_key\": \"k\"}}],"
                + "\"placements\": [{\"id\": 1, \"type\": \"interstitial\", \"ad_units\": [{\"id\": 1, \"waterfall\": ["
                + "{\"network\": \"chartboost\", \"id\": 1, \"placement_id\": \"cb\"}, {\"network\": \"mintegral\", \"id\": 2, \"placement_id\": \"mt\"}]}]},"
                + "{\"id\": 2, \"type\": \"rewarded\", \"ad_units\": [{\"id\": 2, \"waterfall\": ["
                + "{\"network\": \"chartboost\", \"id\": 3, \"placement_id\": \"cb\"}, {\"network\": \"mintegral\", \"id\": 4, \"placement_id\": \"mt\"}]}]}]}");
        pool = sdk.config().getAdapterPool();
        // The wait covers both the count and each adapter's adapterStarted future, so no fetch
        // runs against an adapter that is still starting.
        StartedSdk.waitFor(() -> pool.startedAdapters.size() == 3 && pool.startedAdapters.values().stream().allMatch(a -> a.adapterStarted.isDone()));
    }

    @After
    public void tearDown() {
        // Stops the server that StartedSdk.start brought up, so the next test can start its own.
        sdk.server.stop();
    }

    /**
     * Every fetch uses placement 1, the interstitial placement, even when the type is rewarded or
     * banner. It also carries an auction response with HTML markup and a price of 1.0. The helper
     * asserts that the fetch succeeded, so callers get a result with a cached ad.
     */
    private DisplayableFetchResult fetch(NetworkAdapter adapter, Constants.AdType type, String instanceId) throws Exception {
        FetchOptions.Builder options = FetchOptions.builder(adapter.getCanonicalName(), type);
        options.networkInstanceId = instanceId;
        options.placement = sdk.config().getMediateResponseParser().getPlacement(1);
        options.vampAuctionResponse = new VampAuctionResponse(new JSONObject("{\"ad\": {\"markup\": \"<html/>\"}}"), Collections.emptyMap(), 1.0);
        SettableFuture<DisplayableFetchResult> future = adapter.performNetworkFetch(new FetchOptions(options));
        StartedSdk.waitFor(future::isDone);
        assertTrue(future.get().isSuccess());
        return future.get();
    }

    /**
     * Checks isDone without waiting, so the failure must already be delivered when this is called,
     * either synchronously or after the caller has waited.
     */
    private static void assertFailed(EventStream<DisplayResult> displayStream) throws Exception {
        assertTrue(displayStream.firstEventFuture.isDone());
        assertFalse(displayStream.firstEventFuture.get().isSuccess());
    }

    @Test
    public void chartboostReportsOnTheShownAdAfterANewerFetch() throws Exception {
        NetworkAdapter chartboost = pool.getAdapter("chartboost");
        for (Constants.AdType type : FULLSCREEN) {
            // The older ad is kept while a second fetch for the same instance "cb" runs. The show
            // must then succeed for the older ad, not fail or report on the newer one.
            CachedAd older = fetch(chartboost, type, "cb").getCachedAd();
            fetch(chartboost, type, "cb");
            AdDisplay display = older.show(null, null, null);
            // Waiting on the close listener means the display has run to its end before its first
            // event is read.
            StartedSdk.waitFor(display.closeListener::isDone);
            assertTrue(type.name(), display.displayEventStream.firstEventFuture.get().isSuccess());
        }
    }

    @Test
    public void mintegralShowFailureReachesTheDisplay() throws Exception {
        MintegralAdapter mintegral = (MintegralAdapter) pool.getAdapter("mintegral");
        // The handlers and listeners are built directly with null arguments, skipping any fetch.
        // onShowFail must fail the handler's display stream synchronously, because assertFailed
        // does not wait.
        MintegralAdapter.RewardVideoHandlers rewarded = mintegral.new RewardVideoHandlers(null, null);
        mintegral.new RewardVideoAdListener(rewarded, null).onShowFail("show failed");
        assertFailed(rewarded.displayStream);
        MintegralAdapter.InterstitialHandlers interstitial = mintegral.new InterstitialHandlers(null, null);
        mintegral.new InterstitialVideoAdListener(interstitial, null).onShowFail("show failed");
        assertFailed(interstitial.displayStream);
    }

    @Test
    public void marketplaceShowFailureReachesTheDisplay() throws Exception {
        NetworkAdapter marketplace = pool.getAdapter("marketplace");
        for (Constants.AdType type : FULLSCREEN) {
            CachedAd ad = fetch(marketplace, type, null).getCachedAd();
            // The first show is waited on until it closes, so the second show below comes after
            // the ad has been used.
            StartedSdk.waitFor(ad.show(null, null, null).closeListener::isDone);
            // The stand-in's ad is used up: a second show fails.
            AdDisplay again = ad.show(null, null, null);
            // The second show may fail asynchronously, so the test waits before it asserts.
            StartedSdk.waitFor(again.displayEventStream.firstEventFuture::isDone);
            assertFailed(again.displayEventStream);
        }
    }

    @Test
    public void marketplaceBannerResultCarriesItsView() throws Exception {
        // The banner is fetched with the same interstitial placement 1 that the helper always
        // sets.
        CachedAd banner = fetch(pool.getAdapter("marketplace"), Constants.AdType.BANNER, null).getCachedAd();
        // Shown off the main thread, as the waterfall's result callback does.
        AdDisplay display = Executors.newSingleThreadExecutor().submit(() -> banner.show(null, null, null)).get();
        StartedSdk.waitFor(display.displayEventStream.firstEventFuture::isDone);
        // A successful banner result must carry a wrapper with a real view, not only a success
        // flag.
        assertNotNull(display.displayEventStream.firstEventFuture.get().getBannerWrapper().getRealBannerView());
    }
}
