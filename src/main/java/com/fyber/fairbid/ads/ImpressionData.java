package com.fyber.fairbid.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Revenue and source details of one shown ad, given to the publisher with the show callback.
 */
public interface ImpressionData {

    @Nullable
    String getAdvertiserDomain();

    @Nullable
    String getCampaignId();

    @Nullable
    String getCountryCode();

    @Nullable
    String getCreativeId();

    /**
     * Never null, unlike most of the other getters.
     */
    @NonNull
    String getCurrency();

    @Nullable
    String getDemandSource();

    int getImpressionDepth();

    @Nullable
    String getImpressionId();

    /**
     * Read it together with getPriceAccuracy, which says how the payout was obtained.
     */
    double getNetPayout();

    @Nullable
    String getNetworkInstanceId();

    @NonNull
    PlacementType getPlacementType();

    @NonNull
    PriceAccuracy getPriceAccuracy();

    @Nullable
    String getRenderingSdk();

    /**
     * The only getter that declares no nullness.
     */
    String getRenderingSdkVersion();

    /**
     * How the net payout was obtained.
     */
    enum PriceAccuracy {
        UNDISCLOSED,
        PREDICTED,
        PROGRAMMATIC
    }
}
