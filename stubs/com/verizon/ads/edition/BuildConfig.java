/*
 * Stand-in for the Verizon Ads SDK's edition BuildConfig, for builds and tests without the real
 * SDK: the version the adapter reads by reflection.
 */
package com.verizon.ads.edition;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.5.0";
}
