// Stand-in for the AppLovin SDK's AppLovinSdkUtils, for builds and tests without the real SDK:
// every device counts as a phone; dp are converted with the display density.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static boolean isTablet(Context context) {
        return false;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
