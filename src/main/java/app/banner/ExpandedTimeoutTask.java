package app.banner;

import com.fyber.fairbid.internal.Logger;

/**
 * Runs when a refresh fetch has not finished in time after the interval: it starts a new fetch
 * and restarts the interval.
 */
public class ExpandedTimeoutTask implements Runnable {
    public final BannerView bannerView;
    public final int refreshInterval;
    public final int timeout;

    public ExpandedTimeoutTask(BannerView bannerView, int refreshInterval, int timeout) {
        this.bannerView = bannerView;
        this.refreshInterval = refreshInterval;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // After destroy a late timeout starts no fetch.
        if (!bannerView.destroyed.get()) {
            Logger.debug("BannerView - The refresh fetch did not finish within " + timeout + " seconds, starting a new one");
            BannerView.refresh(bannerView);
            // Restarts the interval so the next refresh waits a full interval from now.
            bannerView.refreshScheduler.reset();
        }
    }
}
