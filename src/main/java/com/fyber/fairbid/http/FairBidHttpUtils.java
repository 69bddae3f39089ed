package com.fyber.fairbid.http;

import android.os.Build;
import android.security.NetworkSecurityPolicy;

/**
 * HTTP policy queries.
 */
public final class FairBidHttpUtils {

    private FairBidHttpUtils() {
    }

    /**
     * Whether the app may use plain HTTP; always true before API 23.
     */
    public static boolean isCleartextPermitted() {
        // NetworkSecurityPolicy exists only from API 23; the short-circuit keeps older devices
        // from touching it.
        return Build.VERSION.SDK_INT < 23 || NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }
}
