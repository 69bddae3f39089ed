/*
 * Pairs a RequestFailure with a message; toString prints both, for example FetchFailure{NO_FILL,
 * message}.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a fetch failed: the reason and a message.
 */
public class FetchFailure {

    public final RequestFailure requestFailure;
    public final String message;

    public FetchFailure(RequestFailure requestFailure, String message) {
        this.requestFailure = requestFailure;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FetchFailure{" + requestFailure + ", " + message + "}";
    }
}
