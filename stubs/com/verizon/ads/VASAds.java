/*
 * Stand-in for the Verizon Ads SDK's VASAds, for builds and tests without the real SDK: the log
 * level and the one ActivityStateManager.
 */
package com.verizon.ads;

public class VASAds {
    public static volatile int logLevel;
    private static final ActivityStateManager activityStateManager = new ActivityStateManager();

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static ActivityStateManager getActivityStateManager() {
        return activityStateManager;
    }
}
