/*
 * Supplies an ImpressionData for a shown ad that has no network result. Only the placement type
 * and impression depth given to the constructor are reported. The currency is fixed to USD, the
 * payout to 0.0 and the price accuracy to UNDISCLOSED. All other getters, such as the campaign,
 * creative, demand source and rendering SDK ones, return null.
 */
package app.impression;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;

/**
 * Impression data for a show without a network result: no payout, no source details.
 */
public class FallbackImpressionData implements ImpressionData {
    @NonNull
    public final PlacementType placementType;
    /**
     * Returned as is by getImpressionDepth; the constructor does not check its range.
     */
    public final int impressionDepth;

    public FallbackImpressionData(@NonNull PlacementType placementType, int impressionDepth) {
        this.placementType = placementType;
        this.impressionDepth = impressionDepth;
    }

    @Nullable
    @Override
    public String getAdvertiserDomain() {
        return null;
    }

    @Nullable
    @Override
    public String getCampaignId() {
        return null;
    }

    @Nullable
    @Override
    public String getCountryCode() {
        return null;
    }

    @Nullable
    @Override
    public String getCreativeId() {
        return null;
    }

    @NonNull
    @Override
    public String getCurrency() {
        // Fixed even though the payout is 0.0, since the interface marks the currency @NonNull.
        return "USD";
    }

    @Nullable
    @Override
    public String getDemandSource() {
        return null;
    }

    @Override
    public int getImpressionDepth() {
        return impressionDepth;
    }

    @Nullable
    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public double getNetPayout() {
        return 0.0;
    }

    @Nullable
    @Override
    public String getNetworkInstanceId() {
        return null;
    }

    @NonNull
    @Override
    public PlacementType getPlacementType() {
        return placementType;
    }

    @NonNull
    @Override
    public PriceAccuracy getPriceAccuracy() {
        // UNDISCLOSED because there is no network price behind the 0.0 payout.
        return PriceAccuracy.UNDISCLOSED;
    }

    @Nullable
    @Override
    public String getRenderingSdk() {
        return null;
    }

    @Override
    public String getRenderingSdkVersion() {
        return null;
    }
}
