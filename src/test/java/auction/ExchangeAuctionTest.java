/*
 * Sends interstitial requests through the started SDK to a server that answers the exchange per
 * placement id, then checks which network fills, what the exchange request carried and which
 * analytics events reach the server. Each placement's waterfall pairs a mediated network with a
 * programmatic one, and EXCHANGE keys the replies by placement id, so each test picks its reply
 * branch by number. request waits for a final callback and then reads the parser's future. events
 * and waitForEvents count server-side events by event id and placement.
 */
package auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mediation.parser.PlacementResult;
import testsupport.RecordingListener;
import testsupport.StartedSdk;

/**
 * The exchange auction through the started SDK: the stand-in exchange answers each placement
 * with one branch of the reply handling.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeAuctionTest {

    /**
     * auction_timeout is 1, the budget that placement 8's 2500 ms delay exceeds. Placement 9 alone
     * has fallback off. Placement 2 differs from the others only in its mediated instance id, for
     * which the tests expect no local fill.
     */
    private static final String CONFIG = "{"
            + "\"sdk_configuration\": {\"interstitial\": {\"auction_timeout\": 1}},"
            + "\"networks\": [{\"name\": \"applovin\", \"configuration\": {\"sdk_key\": \"k\"}},"
            + "  {\"name\": \"mintegral\", \"configuration\": {\"app_id\": \"a\", \"app_key\": \"k\"}}],"
            + "\"placements\": ["
            + placement(1, "al-1", true) + "," + placement(2, "nofill-2", true) + "," + placement(3, "al-3", true) + ","
            + placement(4, "al-4", true) + "," + placement(5, "al-5", true) + "," + placement(6, "al-6", true) + ","
            + placement(7, "al-7", true) + "," + placement(8, "al-8", true) + "," + placement(9, "al-9", false) + ","
            + placement(10, "al-10", true) + "]}";

    /**
     * Builds one interstitial placement with one ad unit whose id equals the placement id. The
     * instance ids are id·10 and id·10+1, so placement 3 gives 30 and 31, and the second of the
     * two is the programmatic one. The ${server} token is left in the text as written.
     */
    private static String placement(int id, String alPlacement, boolean fallback) {
        return "{\"id\": " + id + ", \"type\": \"interstitial\", \"mediation_fallback\": " + fallback
                + ", \"ad_units\": [{\"id\": " + id + ", \"exchange_url\": \"${server}/exchange\", \"waterfall\": ["
                + "{\"network\": \"applovin\", \"id\": " + (id * 10) + ", \"placement_id\": \"" + alPlacement + "\"},"
                + "{\"network\": \"mintegral\", \"id\": " + (id * 10 + 1) + ", \"placement_id\": \"mt-" + id + "\", \"programmatic\": true}]}]}";
    }

    private static final String TRACKING = "\"impression\": \"${server}/track/i\", \"click\": \"${server}/track/c\"";
    /**
     * Keys are placement ids as strings. Each entry gives the reply headers and body, plus an
     * optional delay_ms. Placements 7 and 9 have no entry.
     */
    private static final String EXCHANGE = "{"
            // TMN, with and without a local fill
            + "\"1\": {\"headers\": {\"X-IA-Ad-Type\": \"14\", \"X-IA-Session\": \"imp-1\"}, \"body\": {" + TRACKING + "}},"
            + "\"2\": {\"headers\": {\"X-IA-Ad-Type\": \"14\"}, \"body\": {" + TRACKING + "}},"
            // PMN won by the programmatic network of the waterfall
            + "\"3\": {\"headers\": {\"X-IA-Ad-Type\": \"11\", \"X-IA-Session\": \"imp-3\"}, \"body\": {\"ad\": {\"markup\": \"bid-3\"},"
            + "  \"auction\": {\"pricing_value\": 3.5}, \"pmn\": {\"network\": \"mintegral\"}, " + TRACKING + "}},"
            // FMP, loaded by the marketplace adapter
            + "\"4\": {\"headers\": {\"X-IA-Ad-Type\": \"4\", \"X-IA-Session\": \"imp-4\", \"X-IA-AdNetwork\": \"dsp\"}, \"body\": {"
            + "  \"ad\": {\"markup\": \"<html/>\"}, \"auction\": {\"pricing_value\": 2.0}, \"completion\": \"${server}/track/done\"}},"
            // FMP without "ad", without "markup"
            + "\"5\": {\"headers\": {\"X-IA-Ad-Type\": \"4\"}, \"body\": {\"auction\": {}}},"
            + "\"6\": {\"headers\": {\"X-IA-Ad-Type\": \"4\"}, \"body\": {\"ad\": {}, \"auction\": {}}},"
            // 7: no reply kept -> 204; 8: later than the 1 s budget; 9: 204 with fallback off
            + "\"8\": {\"delay_ms\": 2500, \"headers\": {\"X-IA-Ad-Type\": \"14\"}, \"body\": {" + TRACKING + "}},"
            // unknown type
            + "\"10\": {\"headers\": {\"X-IA-Ad-Type\": \"99\"}, \"body\": {}}"
            + "}";

    private final RecordingListener listener = new RecordingListener();
    private StartedSdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = StartedSdk.start(CONFIG, EXCHANGE);
        // The listener records callbacks as text such as "onAvailable 3", which request and the
        // tests match on.
        FairBid.interstitial.listener.set(listener);
    }

    @After
    public void tearDown() {
        // setUp starts a fresh SDK and server for each test, so the server is stopped here before
        // the next test starts.
        sdk.server.stop();
    }

    /**
     * Requests the placement and returns its final result.
     */
    private PlacementResult request(int placementId) throws Exception {
        // Either callback ends the wait, so this serves filled and unfilled placements alike. The
        // result then comes from the parser's future for the placement and ad type.
        MediationManager.getInstance().request(new MediationRequest(Constants.AdType.INTERSTITIAL, placementId));
        StartedSdk.waitFor(() -> listener.has("onAvailable " + placementId) || listener.has("onUnavailable " + placementId));
        return sdk.config().getMediateResponseParser().getFuture(placementId, Constants.AdType.INTERSTITIAL).get();
    }

    private String filledBy(PlacementResult result) {
        // Returns null when there is no fill, so comparing it with a network name fails with a
        // readable message.
        return result.hasFill() ? result.fillResult.getNetwork().name : null;
    }

    /**
     * How many events of the id the server received for the placements.
     */
    private int events(int eventId, int... placementIds) throws Exception {
        // Each event is counted once for each listed placement it matches. Events without
        // ad_request_params are skipped. For example, events(2280, 1, 2) counts the 2280 events
        // for placement 1 or 2.
        int count = 0;
        for (String text : sdk.server.events) {
            JSONObject event = new JSONObject(text);
            JSONObject request = event.optJSONObject("ad_request_params");
            if (event.getJSONObject("base_params").getInt("event_id") == eventId && request != null) {
                for (int placementId : placementIds) {
                    count += request.getInt("placement_id") == placementId ? 1 : 0;
                }
            }
        }
        return count;
    }

    private void waitForEvents(int eventId, int count, int... placementIds) throws Exception {
        StartedSdk.waitFor(() -> {
            try {
                // The waitFor condition cannot throw checked exceptions, so JSON errors are
                // rethrown unchecked.
                return events(eventId, placementIds) >= count;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // After the wait reaches count, the exact check fails if more than count had arrived by
        // then.
        assertEquals(count, events(eventId, placementIds));
    }

    @Test
    public void programmaticWinIsLoadedByItsNetworkAndShown() throws Exception {
        PlacementResult result = request(3);
        // Reply type 11 names the programmatic network, so that network fills. Its impression id
        // and price come from the reply's X-IA-Session header and pricing_value.
        assertEquals("mintegral", filledBy(result));
        assertEquals("imp-3", result.fillResult.getImpressionId());
        assertEquals(3.5, result.fillResult.getPricingValue(), 0.0);

        // The request carried the placement, the mediation bid and the programmatic network.
        JSONObject body = new JSONObject(sdk.server.exchangeRequests.get(0));
        assertEquals(3, body.getJSONObject("unit_params").getInt("placement_id"));
        assertTrue(body.getJSONObject("client_params").has("privacy"));
        assertTrue(body.getJSONObject("device_params").has("width"));
        JSONObject bids = body.getJSONObject("mediation_auction_data");
        assertTrue(bids.toString(), bids.get("pmn_bids").toString().contains("mintegral"));
        assertTrue(bids.get("mediation_bids").toString().contains("applovin"));

        MediationManager.getInstance().show(new MediationRequest(Constants.AdType.INTERSTITIAL, 3));
        StartedSdk.waitFor(() -> listener.has("onShow 3 Mintegral"));
        // Waits for exactly one 2263 event for placement 3, then checks that one 2260 event came
        // too.
        waitForEvents(2263, 1, 3);
        assertEquals(1, events(2260, 3));
    }

    @Test
    public void mediationWinWithAndWithoutLocalFill() throws Exception {
        PlacementResult tmn = request(1);
        assertEquals("applovin", filledBy(tmn));
        // The impression URL comes from the reply body's "impression" field with ${server} filled
        // in.
        assertTrue(tmn.fillResult.getTrackingUrls().impressionUrl.endsWith("/track/i"));
        assertEquals("imp-1", tmn.fillResult.getImpressionId());

        // TMN without a local fill: the auction fails and there is nothing to fall back to.
        assertFalse(request(2).hasFill());
        // One 2280 event for each of placements 1 and 2, two in all.
        waitForEvents(2280, 2, 1, 2);
    }

    @Test
    public void marketplaceWinIsLoadedThroughTheBridgeAndShown() throws Exception {
        PlacementResult result = request(4);
        // The fill goes to "marketplace", which is not in the waterfall. Its demand source comes
        // from the X-IA-AdNetwork header and its completion URL from the body's "completion"
        // field.
        assertEquals("marketplace", filledBy(result));
        NetworkResult fill = result.fillResult;
        assertEquals("dsp", fill.getDemandSource());
        assertTrue(fill.getTrackingUrls().completionUrl.endsWith("/track/done"));

        MediationManager.getInstance().show(new MediationRequest(Constants.AdType.INTERSTITIAL, 4));
        // Waiting for onHide means the whole show ran before the events are counted.
        StartedSdk.waitFor(() -> listener.has("onHide 4"));
        waitForEvents(2273, 1, 4);
        assertEquals(1, events(2270, 4));
    }

    @Test
    public void failedAuctionsFallBackToTheMediationWinner() throws Exception {
        // Missing "ad", missing "markup", no content, a reply after the budget, an unknown type.
        for (int placementId : new int[]{5, 6, 7, 8, 10}) {
            // Every one of these failure branches still ends with the mediated network, because
            // fallback is on for these placements.
            assertEquals("placement " + placementId, "applovin", filledBy(request(placementId)));
        }
        // One 2250 event for each of the five placements. The cause-specific counts then split
        // them: 2271 once each for 5 and 6, 2259 for 7, 2251 for 8 and 2252 for 10.
        waitForEvents(2250, 5, 5, 6, 7, 8, 10);
        assertEquals(2, events(2271, 5, 6));
        assertEquals(1, events(2259, 7));
        assertEquals(1, events(2251, 8));
        assertEquals(1, events(2252, 10));
    }

    @Test
    public void failedAuctionWithFallbackOffHasNoFill() throws Exception {
        PlacementResult result = request(9);
        assertFalse(result.hasFill());
        assertNull(result.fillResult);
        // request already waited for either callback, and this confirms it was the unavailable
        // one.
        assertTrue(listener.has("onUnavailable 9"));
    }
}
