package com.fyber.fairbid.ads;

/**
 * Reasons an ad request or fetch can fail.
 */
public enum RequestFailure {
    BAD_CREDENTIALS,
    CONFIGURATION_ERROR,
    INTERNAL,
    NETWORK_ERROR,
    NO_FILL,
    REMOTE_ERROR,
    SKIPPED,
    TIMEOUT,
    UNAVAILABLE,
    UNKNOWN
}
