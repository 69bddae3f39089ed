// Stand-in for the ironSource SDK's SDKUtils, for builds and tests without the real SDK: only the
// SDK version.
package com.ironsource.sdk.utils;

public class SDKUtils {
    public static String getSDKVersion() {
        return "6.7.9";
    }
}
