/*
 * Holds what one network fetch produced: the ad result with its adapter and display options, the
 * fetch outcome, and auction data such as price, demand source, winner flag and creative details.
 * Values are gathered in the Builder, whose constructor requires the ad result and fetch result,
 * and the constructor copies them once. After that only the tracking URLs and the impression id
 * can change. The getters for network, adapter and display options read through the ad result.
 */
package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import app.display.AdResult;
import mediation.waterfall.TrackingUrls;

/**
 * The outcome of fetching one network instance for a placement, with its price, source details
 * and tracking URLs.
 */
public class NetworkResult {
    /**
     * Not checked for null; getNetwork, getNetworkAdapter, getDisplayOptions and toString all
     * dereference it.
     */
    public final AdResult adResult;
    public final FetchResult fetchResult;
    /**
     * 0.0 when the builder never sets it.
     */
    public final double pricingValue;
    public final String demandSource;
    /**
     * Copied from the builder's winner field, which setAsWinner turns on.
     */
    public final boolean winner;
    public final String advertiserDomain;
    public final String creativeId;
    public final String campaignId;
    /**
     * Mutable, unlike the final fields above; setTrackingUrls may replace it after construction.
     */
    @NonNull
    public TrackingUrls trackingUrls;
    /**
     * Also mutable; setImpressionId may replace the value copied from the builder, and null is
     * allowed.
     */
    public String impressionId;

    public NetworkResult(Builder builder) {
        this.adResult = builder.adResult;
        this.fetchResult = builder.fetchResult;
        this.pricingValue = builder.pricingValue;
        this.demandSource = builder.demandSource;
        this.winner = builder.winner;
        this.advertiserDomain = builder.advertiserDomain;
        this.creativeId = builder.creativeId;
        this.campaignId = builder.campaignId;
        // Goes through the setter, so a builder without URLs yields TrackingUrls.EMPTY rather than
        // null.
        setTrackingUrls(builder.trackingUrls);
        this.impressionId = builder.impressionId;
    }

    /**
     * Reaches the model through the ad result's display options, so both must be present.
     */
    public NetworkModel getNetwork() {
        return getDisplayOptions().networkModel;
    }

    public NetworkAdapter getNetworkAdapter() {
        return adResult.adapter;
    }

    public DisplayOptions getDisplayOptions() {
        return adResult.displayOptions;
    }

    public FetchResult getFetchResult() {
        return fetchResult;
    }

    public boolean isWinner() {
        return winner;
    }

    public double getPricingValue() {
        return pricingValue;
    }

    public String getDemandSource() {
        return demandSource;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getAdvertiserDomain() {
        return advertiserDomain;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Never null: without URLs it is {@link TrackingUrls#EMPTY}.
     */
    @NonNull
    public TrackingUrls getTrackingUrls() {
        return trackingUrls;
    }

    public void setTrackingUrls(TrackingUrls trackingUrls) {
        this.trackingUrls = trackingUrls == null ? TrackingUrls.EMPTY : trackingUrls;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    @Override
    public String toString() {
        // Lists only network, fetch result, price, source and winner; impression, tracking and
        // creative details are left out.
        return "NetworkResult{network=" + getNetwork() + ", fetchResult=" + fetchResult
                + ", pricingValue=" + pricingValue + ", demandSource=" + demandSource
                + ", winner=" + winner + '}';
    }

    /**
     * Fields are public and can be assigned directly as well as through the chained setters; build
     * copies their values at that moment, so later builder changes do not affect a result already
     * built.
     */
    public static class Builder {
        public final AdResult adResult;
        public final FetchResult fetchResult;
        public double pricingValue;
        public String demandSource;
        public boolean winner;
        public TrackingUrls trackingUrls;
        public String impressionId;
        public String advertiserDomain;
        public String creativeId;
        public String campaignId;

        /**
         * The two required parts are final; every other field starts at its Java default (0.0,
         * false or null) until it is set.
         */
        public Builder(AdResult adResult, FetchResult fetchResult) {
            this.adResult = adResult;
            this.fetchResult = fetchResult;
        }

        public Builder setPricingValue(double pricingValue) {
            this.pricingValue = pricingValue;
            return this;
        }

        public Builder setDemandSource(String demandSource) {
            this.demandSource = demandSource;
            return this;
        }

        /**
         * One-way: no setter clears it, though the public field can still be assigned.
         */
        public Builder setAsWinner() {
            this.winner = true;
            return this;
        }

        public Builder setTrackingUrls(TrackingUrls trackingUrls) {
            this.trackingUrls = trackingUrls;
            return this;
        }

        public Builder setImpressionId(String impressionId) {
            this.impressionId = impressionId;
            return this;
        }

        public Builder setAdvertiserDomain(String advertiserDomain) {
            this.advertiserDomain = advertiserDomain;
            return this;
        }

        public Builder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        public NetworkResult build() {
            return new NetworkResult(this);
        }
    }
}
