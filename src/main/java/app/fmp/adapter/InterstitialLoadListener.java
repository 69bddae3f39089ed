/*
 * Settles an interstitial fetch future from the marketplace load callbacks. A loaded ad becomes
 * the adapter's inner InterstitialAd inside a DisplayableFetchResult. A load error is logged,
 * converted to a RequestFailure by the adapter's static helper and reported as a FetchFailure that
 * keeps the error's message.
 */
package app.fmp.adapter;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialListener;

public class InterstitialLoadListener implements MarketplaceInterstitialListener {

    public final FyberMarketplaceAdapter adapter;
    public final SettableFuture resultFuture;

    public InterstitialLoadListener(FyberMarketplaceAdapter adapter, SettableFuture resultFuture) {
        this.adapter = adapter;
        this.resultFuture = resultFuture;
    }

    @Override
    public void onAdLoaded(MarketplaceBridgeAd ad) {
        // Any bridge ad that is not an interstitial throws ClassCastException here, and the future
        // is then left unset by this callback.
        MarketplaceInterstitialAd marketplaceInterstitialAd = (MarketplaceInterstitialAd) ad;
        DisplayableFetchResult result = new DisplayableFetchResult(adapter.new InterstitialAd(marketplaceInterstitialAd));
        resultFuture.set(result);
    }

    @Override
    public void onAdLoadFailed(MarketplaceAdLoadError error) {
        Logger.error("Failed to load Interstitial Ad from Fyber Marketplace. Error: " + error);
        RequestFailure requestFailure = FyberMarketplaceAdapter.toRequestFailure(adapter, error);
        FetchFailure fetchFailure = new FetchFailure(requestFailure, error.getErrorMessage());
        DisplayableFetchResult result = new DisplayableFetchResult(fetchFailure);
        resultFuture.set(result);
    }
}
