// Stand-in for the Chartboost SDK's CBError, for builds and tests without the real SDK: the
// load-error kinds the adapter maps (NO_AD_FOUND is the stand-in's no-fill answer).
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        INTERNAL,
        NO_AD_FOUND,
        TOO_MANY_CONNECTIONS,
        INTERNET_UNAVAILABLE,
        NETWORK_FAILURE,
        WRONG_ORIENTATION,
        SESSION_NOT_STARTED,
        NO_HOST_ACTIVITY,
        IMPRESSION_ALREADY_VISIBLE,
        FIRST_SESSION_INTERSTITIALS_DISABLED,
        USER_CANCELLATION
    }
}
