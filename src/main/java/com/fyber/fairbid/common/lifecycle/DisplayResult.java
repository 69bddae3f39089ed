/*
 * Outcome of a show: either a success, optionally carrying the shown banner, or an Error with a
 * type, message and RequestFailure. Shared constants cover a plain success, an ad that was not
 * ready and a display timeout.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;

/**
 * Outcome of showing an ad: success (with the banner, for banners) or an error.
 */
public class DisplayResult {

    /**
     * The cast selects the banner constructor, which gives a success with no banner.
     */
    public static final DisplayResult SUCCESS = new DisplayResult((BannerWrapper) null);
    public static final DisplayResult NOT_READY = new DisplayResult(
            new Error(ErrorType.INTERNAL_ERROR, "Ad not ready", RequestFailure.UNAVAILABLE));
    public static final DisplayResult TIMEOUT = new DisplayResult(
            new Error(ErrorType.TIMEOUT, "Display timed out", RequestFailure.TIMEOUT));

    private final BannerWrapper bannerWrapper;
    private final Error error;

    /**
     * A success carrying the displayed banner.
     */
    public DisplayResult(BannerWrapper bannerWrapper) {
        // A null wrapper still counts as success, because isSuccess looks only at error.
        this.bannerWrapper = bannerWrapper;
        this.error = null;
    }

    /**
     * Passing null here also produces a success, with no banner.
     */
    public DisplayResult(Error error) {
        this.bannerWrapper = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Error getError() {
        return error;
    }

    public String getErrorMessage() {
        return error != null ? error.message : null;
    }

    public BannerWrapper getBannerWrapper() {
        return bannerWrapper;
    }

    /**
     * The error's RequestFailure; null on success or when the error has none.
     */
    public RequestFailure getFetchFailure() {
        return error != null ? error.requestFailure : null;
    }

    @Override
    public String toString() {
        // For NOT_READY this prints "DisplayResult{INTERNAL_ERROR: Ad not ready (UNAVAILABLE)}".
        return isSuccess() ? "DisplayResult{success}" : "DisplayResult{" + error + "}";
    }

    public static class Error {
        public final ErrorType errorType;
        public final String message;
        public final RequestFailure requestFailure;

        public Error(ErrorType errorType, String message, RequestFailure requestFailure) {
            this.errorType = errorType;
            this.message = message;
            this.requestFailure = requestFailure;
        }

        public ErrorType getErrorType() {
            return errorType;
        }

        @Override
        public String toString() {
            return errorType + ": " + message + " (" + requestFailure + ")";
        }
    }

    public enum ErrorType {
        REQUEST_ERROR, INTERNAL_ERROR, TIMEOUT
    }
}
