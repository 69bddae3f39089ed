/*
 * Runs on the UI executor after the banner view-creation task: it wires a BannerListener into the
 * AppLovinAdView and starts loading, or fails the fetch future when no view was created.
 */
package app.fmp.adapter;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;

public class BannerLoadTask implements Runnable {
	public final ApplovinAdapter.BannerCachedAd         cachedAd;
	public final SettableFuture future;

	public BannerLoadTask(ApplovinAdapter.BannerCachedAd cachedAd, SettableFuture future) {
		this.cachedAd = cachedAd;
		this.future = future;
	}

	@Override
	public void run() {
		// A null view means no foreground activity was available, so loading cannot start.
		if (this.cachedAd.adView != null) {
			this.cachedAd.listener = this.cachedAd.adapter.new BannerListener(cachedAd, cachedAd.adView, this.cachedAd.display);
			this.cachedAd.adView.setAdLoadListener(this.cachedAd.listener);
			this.cachedAd.adView.setAdClickListener(this.cachedAd.listener);
			this.cachedAd.adView.setAdDisplayListener(this.cachedAd.listener);

			this.cachedAd.adView.loadNextAd();
		} else {
			future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity")));
		}
	}
}
