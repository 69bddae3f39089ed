/*
 * Immutable holder of one instance's network name, app id, placement id, bid token and instance
 * data. The fields are final, but the constructor stores the map as given, so later changes to it
 * through other references show here.
 */
package com.fyber.fairbid.mediation.pmn;

import java.util.Map;

/**
 * What the exchange request carries about one programmatic network instance.
 */
public class ProgrammaticNetworkInfo {
    public final String networkName;
    public final String appId;
    public final String placementId;
    public final String token;
    public final Map<String, Object> instanceData;

    public ProgrammaticNetworkInfo(String networkName, String appId, String placementId,
                                   String token, Map<String, Object> instanceData) {
        this.networkName = networkName;
        this.appId = appId;
        this.placementId = placementId;
        this.token = token;
        this.instanceData = instanceData;
    }
}
