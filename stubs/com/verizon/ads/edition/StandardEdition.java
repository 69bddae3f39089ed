/*
 * Stand-in for the Verizon Ads SDK's StandardEdition, for builds and tests without the real SDK:
 * initialization always succeeds.
 */
package com.verizon.ads.edition;

import android.app.Application;

public class StandardEdition {
    public static boolean initialize(Application application, String siteId) {
        return true;
    }
}
