// Stand-in for the Mintegral SDK's MIntegralSDK, for builds and tests without the real SDK: init
// does nothing and succeeds; the consent status passed in is kept in consentStatus.
package com.mintegral.msdk;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {
    public static Integer consentStatus;

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Application application) {
    }

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }
}
