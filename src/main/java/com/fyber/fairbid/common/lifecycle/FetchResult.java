/*
 * Represents a fetch outcome as an optional failure: a null failure means success, and anything
 * else carries a request failure and a message. Shared failure constants cover common cases, and
 * the protected no-argument constructor lets subclasses build successful results.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Outcome of one network fetch: success, or a {@link FetchFailure}. The constants are single
 * instances, compared by identity.
 */
public class FetchResult {

    /**
     * Because callers compare these by identity, a new FetchResult with the same failure and
     * message would not match them.
     */
    public static final FetchResult TIMEOUT = new FetchResult(RequestFailure.TIMEOUT, "Fetch timed out");
    public static final FetchResult CAPPED = new FetchResult(RequestFailure.UNAVAILABLE, "Network capped");
    public static final FetchResult ADAPTER_NOT_ON_BOARD = new FetchResult(RequestFailure.CONFIGURATION_ERROR, "Adapter not on board");

    private final FetchFailure fetchFailure;

    /**
     * Success.
     */
    protected FetchResult() {
        this.fetchFailure = null;
    }

    /**
     * Passing null here gives a result that isSuccess reports as successful.
     */
    public FetchResult(FetchFailure fetchFailure) {
        this.fetchFailure = fetchFailure;
    }

    public FetchResult(RequestFailure requestFailure, String message) {
        this(new FetchFailure(requestFailure, message));
    }

    public boolean isSuccess() {
        return fetchFailure == null;
    }

    public FetchFailure getFetchFailure() {
        return fetchFailure;
    }

    @Override
    public String toString() {
        return isSuccess() ? "FetchResult{success}" : "FetchResult{" + fetchFailure + "}";
    }
}
