/*
 * All fields are final and set once: the four public constructors all delegate to one private
 * constructor that assigns every field, passing null for whatever that form does not take. The
 * form with advertiser domain, creative, campaign and ad network leaves pmn null, and the form
 * with pmn leaves those four strings null, so a reply carries one set or the other.
 * ValidationResult is a two-way outcome: a failure carries a message, a success carries none.
 */
package auction;

import mediation.waterfall.TrackingUrls;

import org.json.JSONObject;

/**
 * What the exchange replied for one auction: the winning ad network type, its ids, price, tracking
 * URLs and, for FMP and PMN, the ad markup and raw auction data. The no-argument form stands for a
 * reply whose type is unknown.
 */
public class AuctionResponse {

    public enum AdNetworkType {
        UNKNOWN, TMN, PMN, FMP
    }

    public final AdNetworkType adNetworkType;
    public final TrackingUrls trackingUrls;
    public final String impressionId;
    public final double pricingValue;
    public final boolean hasAd;
    public final JSONObject auction;
    public final JSONObject pmn;
    public final String markup;
    public final TrackingUrls fallbackTrackingUrls;
    public final String advertiserDomain;
    public final String creativeId;
    public final String campaignId;
    public final String adNetwork;

    /**
     * Unknown-type reply: tracking URLs are TrackingUrls.EMPTY rather than null, price 0, hasAd
     * false, and every other reference is null.
     */
    public AuctionResponse() {
        this(null, TrackingUrls.EMPTY, null, null, null, null, null, 0d, false, null, AdNetworkType.UNKNOWN, null, null);
    }

    /**
     * Price-only form: hasAd is false, and auction data, pmn, markup and fallback URLs are all
     * null.
     */
    public AuctionResponse(String impressionId, TrackingUrls trackingUrls, double pricingValue, AdNetworkType adNetworkType) {
        this(impressionId, trackingUrls, null, null, null, null, null, pricingValue, false, null, adNetworkType, null, null);
    }

    /**
     * Arguments are reordered for the private constructor; pmn is passed as null.
     */
    public AuctionResponse(String impressionId, TrackingUrls trackingUrls, String advertiserDomain, String creativeId,
                           String campaignId, String adNetwork, double pricingValue, boolean hasAd, JSONObject auction,
                           AdNetworkType adNetworkType, TrackingUrls fallbackTrackingUrls, String markup) {
        this(impressionId, trackingUrls, null, advertiserDomain, creativeId, campaignId, adNetwork, pricingValue, hasAd,
                auction, adNetworkType, fallbackTrackingUrls, markup);
    }

    /**
     * Advertiser domain, creative id, campaign id and ad network are passed as null.
     */
    public AuctionResponse(String impressionId, TrackingUrls trackingUrls, JSONObject pmn, double pricingValue,
                           boolean hasAd, JSONObject auction, AdNetworkType adNetworkType,
                           TrackingUrls fallbackTrackingUrls, String markup) {
        this(impressionId, trackingUrls, pmn, null, null, null, null, pricingValue, hasAd, auction, adNetworkType,
                fallbackTrackingUrls, markup);
    }

    private AuctionResponse(String impressionId, TrackingUrls trackingUrls, JSONObject pmn, String advertiserDomain,
                            String creativeId, String campaignId, String adNetwork, double pricingValue, boolean hasAd,
                            JSONObject auction, AdNetworkType adNetworkType, TrackingUrls fallbackTrackingUrls,
                            String markup) {
        this.impressionId = impressionId;
        this.trackingUrls = trackingUrls;
        this.pmn = pmn;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.adNetwork = adNetwork;
        this.pricingValue = pricingValue;
        this.hasAd = hasAd;
        this.auction = auction;
        this.adNetworkType = adNetworkType;
        this.fallbackTrackingUrls = fallbackTrackingUrls;
        this.markup = markup;
    }

    /**
     * Outcome of checking that a reply has the keys its ad network type needs.
     */
    public interface ValidationResult {
        boolean isValid();

        String getMessage();
    }

    /**
     * isValid always returns false; the message is whatever the caller passed, possibly null.
     */
    public static class ValidationFailure implements ValidationResult {
        public final String message;

        public ValidationFailure(String message) {
            this.message = message;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * getMessage returns null, so callers should check isValid before reading the message.
     */
    public static class ValidationSuccess implements ValidationResult {
        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String getMessage() {
            return null;
        }
    }
}
