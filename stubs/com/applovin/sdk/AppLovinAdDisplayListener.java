// Stand-in for the AppLovin SDK's AppLovinAdDisplayListener, for builds and tests without the real SDK.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
