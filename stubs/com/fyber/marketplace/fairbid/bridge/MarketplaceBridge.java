/*
 * Stand-in for the marketplace bridge SDK's MarketplaceBridge, for builds and tests without the
 * real SDK: each load answers its listener exactly once, on the main looper after the call
 * returns: loaded when the bid info's ad.markup is non-empty, else FAILED_TO_PARSE_AD_CONTENT.
 * Auction parameters are fixed values; no network is used.
 */
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;
import java.util.function.Function;

public class MarketplaceBridge {
    public final Context context;
    public final String appId;
    private final MarketplaceAuctionParameters auctionParameters = new MarketplaceAuctionParameters();

    private MarketplaceBridge(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static MarketplaceBridge initialize(Context context, String appId, String version, boolean debugLogging) {
        return new MarketplaceBridge(context, appId);
    }

    public static String getVersion() {
        return "standin-1";
    }

    public MarketplaceAuctionParameters getAuctionParameters() {
        return auctionParameters;
    }

    public void loadInterstitialAd(String placement, JSONObject bidInfo, Map<String, String> bidMeta, MarketplaceInterstitialListener listener) {
        load(bidInfo, listener, MarketplaceInterstitialAd::new);
    }

    public void loadRewardedAd(String placement, JSONObject bidInfo, Map<String, String> bidMeta, MarketplaceRewardedListener listener) {
        load(bidInfo, listener, MarketplaceRewardedAd::new);
    }

    public void loadBannerAd(String placement, JSONObject bidInfo, Map<String, String> bidMeta, MarketplaceBannerListener listener) {
        load(bidInfo, listener, MarketplaceBannerAd::new);
    }

    private static void load(JSONObject bidInfo, MarketplaceLoadListener listener, Function<String, MarketplaceBridgeAd> newAd) {
        JSONObject ad = bidInfo.optJSONObject("ad");
        String markup = ad == null ? "" : ad.optString("markup");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (markup.isEmpty()) {
                listener.onAdLoadFailed(MarketplaceAdLoadError.FAILED_TO_PARSE_AD_CONTENT);
            } else {
                listener.onAdLoaded(newAd.apply(markup));
            }
        });
    }
}
