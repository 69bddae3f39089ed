package example;

import com.fyber.fairbid.internal.Constants;
import com.unity3d.ads.UnityAds;

import adserver.StandInAdServer;

/**
 * Requests and shows the sample's one-network placements 2001-2008 and prints which network filled
 * each.
 */
public final class AdapterSteps {

    private AdapterSteps() {
    }

    /**
     * The Unity Ads stand-in reports only the placement ids it holds when the adapter starts, so
     * the launcher calls this before it builds the activity that starts the SDK.
     */
    public static void prepare() {
        UnityAds.placements.add("ua-2006");
    }

    /**
     * Odd placement ids of 2001-2008 are interstitial, even ones rewarded, as in the sample.
     */
    public static void run(ExampleActivity activity, StandInAdServer server) throws Exception {
        for (int placementId = 2001; placementId <= 2008; placementId++) {
            // Odd ids are interstitial and even ids rewarded, so 2001 is interstitial, 2002
            // rewarded, and so on up to 2008.
            Constants.AdType type = placementId % 2 == 1 ? Constants.AdType.INTERSTITIAL : Constants.AdType.REWARDED;
            String id = String.valueOf(placementId);
            // This is the start of the onShow entry as ExampleActivity writes it, e.g. "onShow
            // 2001 filled by " followed by the network.
            String filled = "onShow " + id + " filled by ";
            // Cleared for each placement so the waits and the count below see only this
            // placement's callbacks.
            activity.callbacks.clear();
            activity.request(type, placementId);
            ExampleLauncher.waitFor(() -> activity.callbacks.contains("onAvailable " + id)
                    || activity.callbacks.contains("onUnavailable " + id));
            activity.show(type, placementId);
            ExampleLauncher.waitFor(() -> activity.callbacks.contains("onHide " + id)
                    || activity.callbacks.contains("onShowFailure " + id));
            // onShow may come after onHide.
            ExampleLauncher.waitFor(() -> activity.callbacks.contains("onShowFailure " + id)
                    || activity.callbacks.stream().anyMatch(c -> c.startsWith(filled)));
            // Prints the entry from "filled" onward, or the whole callback list when no onShow
            // came.
            ExampleLauncher.print("placement " + id + " " + type + ": " + activity.callbacks.stream()
                    .filter(c -> c.startsWith(filled)).findFirst().map(c -> c.substring(c.indexOf("filled")))
                    .orElse("not filled " + activity.callbacks));
            // The count of 2 is the first request's answer plus the re-request's answer. Waiting
            // for both keeps the re-request from overlapping the next placement's step.
            if (!activity.callbacks.contains("onShowFailure " + id)) {
                // The SDK requests the placement again after a show; its answer ends the step.
                ExampleLauncher.waitFor(() -> activity.callbacks.stream()
                        .filter(c -> c.equals("onAvailable " + id) || c.equals("onUnavailable " + id)).count() >= 2);
            }
        }
        // Leaves an empty list for the next step.
        activity.callbacks.clear();
    }
}
