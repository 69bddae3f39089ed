// Stand-in for the AppLovin SDK's AppLovinAdService, for builds and tests without the real SDK:
// a load answers adReceived on the main looper after the call returns, or failedToReceiveAd(204)
// (no fill) when the zone id contains "nofill".
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId.contains("nofill")) {
                listener.failedToReceiveAd(204);
            } else {
                listener.adReceived(new AppLovinAd(zoneId));
            }
        });
    }
}
