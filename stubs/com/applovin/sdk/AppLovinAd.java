// Stand-in for the AppLovin SDK's AppLovinAd, for builds and tests without the real SDK: a loaded
// ad that only knows its zone id.
package com.applovin.sdk;

public class AppLovinAd {
    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }
}
