/*
 * Turns the two outcomes of a marketplace banner load into a DisplayableFetchResult on the future
 * passed in at construction. A loaded ad is wrapped in the adapter's inner BannerAd. A failure is
 * logged, mapped to a RequestFailure through the adapter and paired with the error's message.
 */
package app.fmp.adapter;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd;

public class BannerLoadListener implements MarketplaceBannerListener {

    public final FyberMarketplaceAdapter adapter;
    public final SettableFuture resultFuture;

    public BannerLoadListener(FyberMarketplaceAdapter adapter, SettableFuture resultFuture) {
        this.adapter = adapter;
        this.resultFuture = resultFuture;
    }

    @Override
    public void onAdLoaded(MarketplaceBridgeAd ad) {
        // The cast expects only banner ads on this listener; any other bridge ad subtype would
        // throw ClassCastException before the future is set.
        MarketplaceBannerAd marketplaceBannerAd = (MarketplaceBannerAd) ad;
        DisplayableFetchResult result = new DisplayableFetchResult(adapter.new BannerAd(marketplaceBannerAd));
        resultFuture.set(result);
    }

    @Override
    public void onAdLoadFailed(MarketplaceAdLoadError error) {
        Logger.error("Failed to load Banner Ad from Fyber Marketplace. Error: " + error);
        RequestFailure requestFailure = FyberMarketplaceAdapter.toRequestFailure(adapter, error);
        FetchFailure fetchFailure = new FetchFailure(requestFailure, error.getErrorMessage());
        DisplayableFetchResult result = new DisplayableFetchResult(fetchFailure);
        resultFuture.set(result);
    }
}
