/*
 * Immutable carrier of the ad type, placement name and network model for a show. The ad type is
 * fixed when the builder is created; the other two are plain builder fields and stay null if never
 * set.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * What a show needs beyond the fetched ad: ad type, placement name and network model.
 */
public class DisplayOptions {

    public final Constants.AdType adType;
    public final String placementName;
    public final NetworkModel networkModel;

    /**
     * The values are copied once, so changing the builder afterwards does not affect this object.
     */
    public DisplayOptions(Builder builder) {
        this.adType = builder.adType;
        this.placementName = builder.placementName;
        this.networkModel = builder.networkModel;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public static class Builder {
        public final Constants.AdType adType;
        public String placementName;
        public NetworkModel networkModel;

        public Builder(Constants.AdType adType) {
            this.adType = adType;
        }
    }
}
