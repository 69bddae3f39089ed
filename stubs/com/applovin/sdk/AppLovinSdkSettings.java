// Stand-in for the AppLovin SDK's AppLovinSdkSettings, for builds and tests without the real SDK:
// keeps the verbose-logging flag and nothing else.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
