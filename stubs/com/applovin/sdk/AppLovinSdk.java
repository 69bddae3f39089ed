// Stand-in for the AppLovin SDK's AppLovinSdk, for builds and tests without the real SDK: one
// shared instance whose setters and initializeSdk do nothing; VERSION is read by reflection.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static final String VERSION = "9.0.0";

    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private final AppLovinAdService adService = new AppLovinAdService();

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return INSTANCE;
    }

    public void setPluginVersion(String pluginVersion) {
    }

    public void setMediationProvider(String mediationProvider) {
    }

    public void initializeSdk() {
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
