/*
 * Immutable record of one displayed ad impression, exposed through the ImpressionData getters. The
 * static factory gathers values from a network result, its adapter and display options, the app's
 * country and a per-ad-type counter. It derives the price accuracy and the instance id, then
 * passes everything to the constructor, and the getters only return the stored fields.
 */
package app.impression;

import app.util.AdapterUtils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.Locale;

import mediation.waterfall.AdTypeCounter;

public class ImpressionDataImpl implements ImpressionData {

    @NonNull
    public final ImpressionData.PriceAccuracy priceAccuracy;
    @NonNull
    public final String demandSource;
    @Nullable
    public final String renderingSdk;
    @Nullable
    public final String renderingSdkVersion;
    @NonNull
    public final PlacementType placementType;
    /**
     * Boxed from the constructor's double argument; holds the CPM handed to create, which is zero
     * when the price is undisclosed.
     */
    @NonNull
    public final Double netPayout;
    /**
     * Set to "USD" in the constructor regardless of any input.
     */
    @NonNull
    public final String currency;
    /**
     * Upper-cased in create, or null when the app's country code is empty or null.
     */
    @Nullable
    public final String countryCode;
    @Nullable
    public final String impressionId;
    @Nullable
    public final String advertiserDomain;
    @Nullable
    public final String creativeId;
    @Nullable
    public final String campaignId;
    /**
     * Null unless the network model type is one of the first two enum constants.
     */
    @Nullable
    public final String networkInstanceId;
    /**
     * Count the ad type counter returned for this placement's ad type when the impression was
     * built.
     */
    public final int impressionDepth;

    /**
     * Stores each argument as given, with no checks; currency is not a parameter.
     */
    public ImpressionDataImpl(double netPayout,
                              @NonNull ImpressionData.PriceAccuracy priceAccuracy,
                              @NonNull String demandSource,
                              @NonNull String renderingSdk,
                              @NonNull String renderingSdkVersion,
                              @Nullable String networkInstanceId,
                              @NonNull PlacementType placementType,
                              @Nullable String countryCode,
                              @Nullable String impressionId,
                              @Nullable String advertiserDomain,
                              @Nullable String creativeId,
                              @Nullable String campaignId,
                              int impressionDepth
    ) {
        this.currency = "USD";
        this.netPayout = netPayout;
        this.priceAccuracy = priceAccuracy;
        this.demandSource = demandSource;
        this.renderingSdk = renderingSdk;
        this.renderingSdkVersion = renderingSdkVersion;
        this.networkInstanceId = networkInstanceId;
        this.placementType = placementType;
        this.countryCode = countryCode;
        this.impressionId = impressionId;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.impressionDepth = impressionDepth;
    }

    /**
     * Collects every field from the network result, its adapter and its display options; the
     * country code comes from the app reached through the MediationManager singleton's context
     * reference.
     */
    @NonNull
    public static ImpressionData create(@NonNull final NetworkResult networkResult,
                                        final double networkCPM,
                                        @NonNull AdTypeCounter adTypeCounter
    ) {
        NetworkModel networkModel = networkResult.getDisplayOptions().networkModel;
        final ImpressionData.PriceAccuracy priceAccuracy;
        // An exact zero CPM marks the price as undisclosed whatever the model type; any other
        // value is predicted for traditional mediation and programmatic otherwise. Example: 0.0
        // gives UNDISCLOSED, and 1.5 with a traditional model gives PREDICTED.
        if (networkCPM == 0d) {
            priceAccuracy = ImpressionData.PriceAccuracy.UNDISCLOSED;
        } else {
            priceAccuracy = NetworkModel.Type.TRADITIONAL_MEDIATION.equals(networkModel.type) ?
                    ImpressionData.PriceAccuracy.PREDICTED : ImpressionData.PriceAccuracy.PROGRAMMATIC;
        }

        final String demandSource = networkResult.getDemandSource();
        String renderingSdk = networkResult.getNetworkAdapter().getMarketingName();
        // only the first two network model types expose their placement id as network instance id
        int ordinal = networkModel.type.ordinal();
        // Ordinal 0 or 1 returns the model's placement id, while ordinal 2 yields null, so
        // reordering the enum changes this mapping.
        String networkInstanceId = ordinal != 0 && ordinal != 1 ? null : networkModel.getPlacementId();
        String renderingSdkVersion = networkResult.getNetworkAdapter().getMarketingVersion();
        final Constants.AdType adType = networkResult.getDisplayOptions().getAdType();
        final PlacementType placementType = adType.getPlacementType();
        final String countryCode = AdapterUtils.getCountryCode(MediationManager.getInstance().contextRef.getApp());
        // Example: "us" becomes "US"; Locale.US keeps the upper-casing independent of the device
        // locale, avoiding cases such as the Turkish dotted I.
        final String impressionCountryCode = TextUtils.isEmpty(countryCode) ? null : countryCode.toUpperCase(Locale.US);

        final String impressionId = networkResult.getImpressionId();
        String advertiserDomain = networkResult.getAdvertiserDomain();
        String creativeId = networkResult.getCreativeId();
        String campaignId = networkResult.getCampaignId();

        // Read once here, so later counter changes do not alter this impression's depth.
        final int impressionDepth = adTypeCounter.getCount(adType);

        return new ImpressionDataImpl(
                networkCPM, priceAccuracy, demandSource, renderingSdk, renderingSdkVersion, networkInstanceId, placementType,
                impressionCountryCode, impressionId, advertiserDomain, creativeId, campaignId, impressionDepth
        );
    }

    @Nullable
    @Override
    public String getAdvertiserDomain() {
        return advertiserDomain;
    }

    @Nullable
    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Nullable
    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Nullable
    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @NonNull
    @Override
    public String getCurrency() {
        return currency;
    }

    @Nullable
    @Override
    public String getDemandSource() {
        return demandSource;
    }

    @Override
    public int getImpressionDepth() {
        return impressionDepth;
    }

    @Nullable
    @Override
    public String getImpressionId() {
        return impressionId;
    }

    @Override
    public double getNetPayout() {
        // Unboxes the stored Double back to the CPM passed to create.
        return netPayout;
    }

    @Nullable
    @Override
    public String getNetworkInstanceId() {
        return networkInstanceId;
    }

    @NonNull
    @Override
    public PlacementType getPlacementType() {
        return placementType;
    }

    @NonNull
    @Override
    public ImpressionData.PriceAccuracy getPriceAccuracy() {
        return priceAccuracy;
    }

    @Nullable
    @Override
    public String getRenderingSdk() {
        return renderingSdk;
    }
    @Override
    public String getRenderingSdkVersion() {
        return renderingSdkVersion;
    }
}
