package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * A loaded ad of one network, ready to be shown once.
 */
public interface CachedAd {

    /**
     * Called at most once per cache entry, because NetworkAdapter.show removes the entry first. A
     * null return is reported as NOT_READY.
     */
    AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions);

    void setExpiryListener(ExpiryListener listener);

    /**
     * Told when the loaded ad expires.
     */
    interface ExpiryListener {
        void onExpired(boolean refetchImmediately);
    }
}
