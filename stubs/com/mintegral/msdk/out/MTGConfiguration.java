// Stand-in for the Mintegral SDK's MTGConfiguration, for builds and tests without the real SDK:
// only the version constant, read by reflection.
package com.mintegral.msdk.out;

public class MTGConfiguration {
    public static final String SDK_VERSION = "9.0.0";
}
