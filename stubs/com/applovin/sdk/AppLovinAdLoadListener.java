// Stand-in for the AppLovin SDK's AppLovinAdLoadListener, for builds and tests without the real SDK.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
