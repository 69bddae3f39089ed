/*
 * Issues one automatic mediation request for a placement of the owner's ad type, run through
 * PausableRunnable with a pause signal and executor. It then removes the placement from the
 * owner's pendingIds.
 */
package app.ads.reporting;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.Executor;

public class AutoRequestTask extends PausableRunnable {

    public final AdEventConsumer<?> owner;
    public final int placementId;

    public AutoRequestTask(AdEventConsumer<?> owner, PauseSignal pausedSignal, Executor executor, int placementId) {
        super(pausedSignal, executor);
        this.owner = owner;
        this.placementId = placementId;
    }

    @Override
    public void runTask() {
        Logger.debug("Running automatic request for " + owner.adType + " - " + placementId);
        MediationRequest request = new MediationRequest(owner.adType, placementId);
        // Marks this request as automatic.
        request.automatic = true;
        MediationManager.getInstance().request(request);
        // Cleared only after the request is handed to the mediation manager; cancelAutoRequest
        // clears the same entry for a cancelled request.
        owner.pendingIds.remove(placementId);
    }
}
