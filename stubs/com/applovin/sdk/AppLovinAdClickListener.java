// Stand-in for the AppLovin SDK's AppLovinAdClickListener, for builds and tests without the real SDK.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
