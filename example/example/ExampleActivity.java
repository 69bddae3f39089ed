/*
 * Acts as the host app's activity: onCreate starts the SDK with a fixed app id and registers this
 * activity as both the interstitial and the rewarded listener. request and show wrap the ad type
 * and placement id in a MediationRequest and pass it to the MediationManager singleton. Each
 * callback appends a line that begins with the callback name and the placement id. The step
 * classes poll that list and clear it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host app's part: an app's activity that starts the SDK when it is created, requests and
 * shows its ads, and notes each callback it hears.
 */
public class ExampleActivity extends Activity implements InterstitialListener, RewardedListener {

    public static final String APP_ID = "example-app";

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so the steps can stream over it while
     * callbacks are being appended without a ConcurrentModificationException. The steps match
     * these lines by exact text or by prefix, so their formats must not change.
     */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners are set right after the SDK starts, and both point at this activity.
        FairBid.start(APP_ID, this);
        FairBid.interstitial.listener.set(this);
        FairBid.rewarded.listener.set(this);
    }

    public void request(Constants.AdType adType, int placementId) {
        MediationManager.getInstance().request(new MediationRequest(adType, placementId));
    }

    public void show(Constants.AdType adType, int placementId) {
        MediationRequest request = new MediationRequest(adType, placementId);
        // Every show carries rewarded options with a user_id, interstitial shows included.
        request.rewardedOptions = new RewardedOptions(Collections.singletonMap("user_id", "example-user"));
        MediationManager.getInstance().show(request);
    }

    @Override
    public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
        // AdapterSteps finds the filling network by the prefix "onShow <id> filled by", so this
        // text must keep that form.
        callbacks.add("onShow " + placementId + " filled by " + impressionData.getRenderingSdk()
                + " (net payout " + impressionData.getNetPayout() + ")");
    }

    @Override
    public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {
        callbacks.add("onShowFailure " + placementId);
    }

    @Override
    public void onRequestStart(@NonNull String placementId) {
        callbacks.add("onRequestStart " + placementId);
    }

    @Override
    public void onAvailable(@NonNull String placementId) {
        callbacks.add("onAvailable " + placementId);
    }

    @Override
    public void onUnavailable(@NonNull String placementId) {
        callbacks.add("onUnavailable " + placementId);
    }

    @Override
    public void onHide(@NonNull String placementId) {
        callbacks.add("onHide " + placementId);
    }

    @Override
    public void onClick(@NonNull String placementId) {
        callbacks.add("onClick " + placementId);
    }

    @Override
    public void onCompletion(@NonNull String placementId, boolean userRewarded) {
        callbacks.add("onCompletion " + placementId + " rewarded " + userRewarded);
    }
}
