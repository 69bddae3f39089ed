/*
 * A Runnable that resubmits a copy of the request, marked automatic, through the owner's manager,
 * leaving the original untouched. WaterfallResultCallback attaches it to a display's close
 * listener.
 */
package mediation.waterfall;

import com.fyber.fairbid.mediation.request.MediationRequest;

public class ForcedRefreshTask implements Runnable {
    public final WaterfallResultCallback owner;
    public final MediationRequest request;

    public ForcedRefreshTask(WaterfallResultCallback owner, MediationRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        MediationRequest newRequest = new MediationRequest(request);
        newRequest.automatic = true;
        owner.manager.request(newRequest);
    }
}
