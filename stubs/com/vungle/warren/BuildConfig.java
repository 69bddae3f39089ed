/*
 * Stand-in for the Vungle SDK's BuildConfig, for builds and tests without the real SDK: the
 * version the adapter reads by reflection (it needs VERSION_CODE 60324 or higher).
 */
package com.vungle.warren;

public final class BuildConfig {
    public static final int VERSION_CODE = 60324;
    public static final String VERSION_NAME = "6.3.24";
}
