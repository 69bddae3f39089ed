/*
 * Carries a fetch outcome together with its loaded ad: one constructor stores the ad, the other
 * passes the FetchFailure to FetchResult and leaves cachedAd null.
 */
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;

/**
 * A fetch result that, on success, carries the loaded ad.
 */
public class DisplayableFetchResult extends FetchResult {
    public final CachedAd cachedAd;

    public DisplayableFetchResult(CachedAd cachedAd) {
        super();
        this.cachedAd = cachedAd;
    }

    public DisplayableFetchResult(FetchFailure fetchFailure) {
        super(fetchFailure);
        this.cachedAd = null;
    }

    public CachedAd getCachedAd() {
        return cachedAd;
    }
}
