// Stand-in for the AppLovin SDK's AppLovinPrivacySettings, for builds and tests without the real
// SDK: the consent passed in is kept in hasUserConsent (null until first set).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
