/*
 * Immutable description of one network fetch, copied field by field from a Builder. The builder
 * fixes the network name and ad type at construction and leaves its other fields public and
 * optional. Exchange fills add a PMNAd or a VampAuctionResponse. The discard-cache flag tells the
 * fetcher whether a cached ad may be reused.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.ads.PMNAd;

import app.banner.BannerPlacementConfig;
import app.fmp.auction.VampAuctionResponse;
import app.mediation.parser.Placement;
import app.sdk.core.mediation.exchange.ExchangeFetchListener;

/**
 * What one network fetch asks for: network, ad type, instance id, placement and, for exchange
 * fills, the programmatic ad or the marketplace response.
 */
public class FetchOptions {

    private final String networkName;
    private final Constants.AdType adType;
    private final Placement placement;
    private final String networkInstanceId;
    private final PMNAd pmnAd;
    private final ExchangeFetchListener exchangeFetchListener;
    private final boolean discardCache;
    private final VampAuctionResponse vampAuctionResponse;
    private final BannerPlacementConfig bannerPlacementConfig;

    /**
     * Every builder field is copied once, so later changes to the builder do not reach this
     * object.
     */
    public FetchOptions(Builder builder) {
        this.networkName = builder.networkName;
        this.adType = builder.adType;
        this.placement = builder.placement;
        this.networkInstanceId = builder.networkInstanceId;
        this.pmnAd = builder.pmnAd;
        this.exchangeFetchListener = builder.exchangeFetchListener;
        // This is false when the builder never sets it, so by default a cached ad may be reused.
        this.discardCache = builder.discardCache;
        this.vampAuctionResponse = builder.vampAuctionResponse;
        this.bannerPlacementConfig = builder.bannerPlacementConfig;
    }

    /**
     * @param networkName the canonical network name
     */
    public static Builder builder(String networkName, Constants.AdType adType) {
        return new Builder(networkName, adType);
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkInstanceId() {
        return networkInstanceId;
    }

    public Placement getPlacement() {
        return placement;
    }

    public PMNAd getPMNAd() {
        return pmnAd;
    }

    public VampAuctionResponse getVampAuctionResponse() {
        return vampAuctionResponse;
    }

    /**
     * True for exchange fetches, which must not reuse a cached ad.
     */
    public boolean shouldDiscardCache() {
        return discardCache;
    }

    @Override
    public String toString() {
        // Only the placement's name is printed. The programmatic ad and the exchange response
        // appear as presence flags, for example pmnAd=false, exchange=true.
        return "FetchOptions{network=" + networkName
                + ", adType=" + adType
                + ", instanceId=" + networkInstanceId
                + ", placement=" + (placement != null ? placement.name : null)
                + ", pmnAd=" + (pmnAd != null)
                + ", exchange=" + (vampAuctionResponse != null)
                + ", discardCache=" + discardCache + "}";
    }

    public static class Builder {
        public final String networkName;
        public Placement placement;
        public final Constants.AdType adType;
        public String networkInstanceId;
        public PMNAd pmnAd;
        public ExchangeFetchListener exchangeFetchListener;
        public boolean discardCache;
        public VampAuctionResponse vampAuctionResponse;
        public BannerPlacementConfig bannerPlacementConfig;

        /**
         * All other fields start null, and discardCache starts false, until they are assigned
         * directly.
         */
        public Builder(String networkName, Constants.AdType adType) {
            this.networkName = networkName;
            this.adType = adType;
        }
    }
}
