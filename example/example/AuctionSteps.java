package example;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;

import org.json.JSONObject;

import adserver.StandInAdServer;
import app.mediation.parser.PlacementResult;
import mediation.waterfall.TrackingUrls;

/**
 * Requests the sample's exchange placements and prints, for each, the branch the auction took
 * (told by the analytics events the SDK sent for it), the winning network and the tracking URLs
 * attached to the fill.
 */
public final class AuctionSteps {

    private AuctionSteps() {
    }

    public static void run(ExampleActivity activity, StandInAdServer server) throws Exception {
        // The order is fixed, so the printed lines come out in the same order on every run.
        request(activity, server, Constants.AdType.INTERSTITIAL, 1001);
        request(activity, server, Constants.AdType.REWARDED, 3001);
        request(activity, server, Constants.AdType.INTERSTITIAL, 3002);
        request(activity, server, Constants.AdType.INTERSTITIAL, 3003);
        // Leaves an empty callback list for the step that runs next.
        activity.callbacks.clear();
    }

    private static void request(ExampleActivity activity, StandInAdServer server, Constants.AdType type, int placementId) throws Exception {
        String id = String.valueOf(placementId);
        activity.request(type, placementId);
        // Callbacks from earlier requests in this step stay in the list, so the wait matches this
        // placement's own id exactly.
        ExampleLauncher.waitFor(() -> activity.callbacks.contains("onAvailable " + id) || activity.callbacks.contains("onUnavailable " + id));
        // get() blocks until the parser's future for this placement and ad type completes; it is
        // read only after the availability callback has arrived.
        PlacementResult result = MediationManager.getInstance().getMediateEndpointRequester().currentConfig().getMediateResponseParser()
                .getFuture(placementId, type).get();
        String winner = "no fill";
        // Without a fill, winner keeps its "no fill" text and no tracking URLs are printed.
        if (result.hasFill()) {
            TrackingUrls urls = result.fillResult.getTrackingUrls();
            winner = result.fillResult.getNetwork().name + ", tracking impression=" + urls.impressionUrl
                    + " click=" + urls.clickUrl + " completion=" + urls.completionUrl;
        }
        ExampleLauncher.print("exchange placement " + id + ": " + branch(server, placementId) + ", winner " + winner);
    }

    private static String branch(StandInAdServer server, int placementId) throws Exception {
        String branch = "none";
        // Every recorded event is scanned and a later match overwrites an earlier one, so the last
        // recognised event for the placement decides the branch; "none" is returned when nothing
        // matches.
        for (String text : server.events) {
            JSONObject event = new JSONObject(text);
            JSONObject request = event.optJSONObject("ad_request_params");
            // optInt gives 0 for a missing placement_id, so such events never match a real
            // placement; events without ad_request_params are skipped too.
            if (request == null || request.optInt("placement_id") != placementId) {
                continue;
            }
            // getJSONObject and getInt throw a JSONException when base_params or event_id is
            // missing, and that exception leaves run(); unknown ids leave branch unchanged.
            switch (event.getJSONObject("base_params").getInt("event_id")) {
                case 2280: branch = "TMN (mediation fill wins)"; break;
                case 2260: branch = "PMN (programmatic network loads the bid)"; break;
                case 2270: branch = "FMP (marketplace loads the ad)"; break;
                case 2259: branch = "no fill from the exchange, mediation fallback"; break;
                case 2251: branch = "auction timeout, mediation fallback"; break;
                case 2252: branch = "exchange error, mediation fallback"; break;
                default: break;
            }
        }
        return branch;
    }
}
