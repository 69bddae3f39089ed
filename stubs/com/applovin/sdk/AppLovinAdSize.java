// Stand-in for the AppLovin SDK's AppLovinAdSize, for builds and tests without the real SDK: only
// the banner size exists.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize();
}
