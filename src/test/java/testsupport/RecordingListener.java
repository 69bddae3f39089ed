/*
 * Records each interstitial and rewarded callback as one space-separated string, appended to calls
 * in arrival order, so a test can assert exact callbacks with has() or check their order through
 * the list. Most entries are the callback name and placement id; onShow adds the rendering network
 * and onCompletion the reward flag.
 */
package testsupport;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the host callbacks as "callback placementId [rendering network]".
 */
public class RecordingListener implements InterstitialListener, RewardedListener {
    /**
     * Copy-on-write, so callbacks arriving on any thread can append while a test reads or iterates
     * the list.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
        calls.add("onShow " + placementId + " " + impressionData.getRenderingSdk());
    }

    @Override
    public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {
        // The impression data is left out, so a failure entry reads just "onShowFailure p1".
        calls.add("onShowFailure " + placementId);
    }

    @Override
    public void onRequestStart(@NonNull String placementId) {
        calls.add("onRequestStart " + placementId);
    }

    @Override
    public void onAvailable(@NonNull String placementId) {
        calls.add("onAvailable " + placementId);
    }

    @Override
    public void onUnavailable(@NonNull String placementId) {
        calls.add("onUnavailable " + placementId);
    }

    @Override
    public void onHide(@NonNull String placementId) {
        calls.add("onHide " + placementId);
    }

    @Override
    public void onClick(@NonNull String placementId) {
        calls.add("onClick " + placementId);
    }

    @Override
    public void onCompletion(@NonNull String placementId, boolean userRewarded) {
        // A rewarded finish on placement p1 records "onCompletion p1 true".
        calls.add("onCompletion " + placementId + " " + userRewarded);
    }

    public boolean has(String call) {
        // Matches whole entries only, so has("onHide p1") is false when only "onHide p10" was
        // recorded.
        return calls.contains(call);
    }
}
