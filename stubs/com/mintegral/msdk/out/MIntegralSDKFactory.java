// Stand-in for the Mintegral SDK's MIntegralSDKFactory, for builds and tests without the real SDK:
// hands out one shared MIntegralSDK.
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public class MIntegralSDKFactory {
    private static final MIntegralSDK SDK = new MIntegralSDK();

    public static MIntegralSDK getMIntegralSDK() {
        return SDK;
    }
}
