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

    public FetchOptions(a_2 builder) {
        this.networkName = builder.a;
        this.adType = builder.c;
        this.placement = builder.b;
        this.networkInstanceId = builder.e;
        this.pmnAd = builder.f;
        this.exchangeFetchListener = builder.g_3;
        this.discardCache = builder.h;
        this.vampAuctionResponse = builder.i;
        this.bannerPlacementConfig = builder.j;
    }

    /**
     * @param networkName the canonical network name
     */
    public static a_2 builder(String networkName, Constants.AdType adType) {
        return new a_2(networkName, adType);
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
        return "FetchOptions{network=" + networkName
                + ", adType=" + adType
                + ", instanceId=" + networkInstanceId
                + ", placement=" + (placement != null ? placement.name : null)
                + ", pmnAd=" + (pmnAd != null)
                + ", exchange=" + (vampAuctionResponse != null)
                + ", discardCache=" + discardCache + "}";
    }

    /**
     * Builder: a network name, b placement, c ad type, e instance id, f programmatic ad,
     * g_3 exchange listener, h discard cache, i marketplace response, j banner options.
     */
    public static class a_2 {
        public final String a;
        public Placement b;
        public final Constants.AdType c;
        public String e;
        public PMNAd f;
        public ExchangeFetchListener g_3;
        public boolean h;
        public VampAuctionResponse i;
        public BannerPlacementConfig j;

        public a_2(String networkName, Constants.AdType adType) {
            this.a = networkName;
            this.c = adType;
        }
    }
}
