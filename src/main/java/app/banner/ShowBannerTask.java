/*
 * Runs on the UI thread for showBanner. Only a holder that is not shown has its shown flag set,
 * its ad view's load started with attaching on, and its view passed to the presenter.
 */
package app.banner;

import android.app.Activity;

import com.fyber.fairbid.internal.Logger;

public class ShowBannerTask implements Runnable {
    public final BannerRegistry.BannerHolder holder;
    public final Activity activity;

    public ShowBannerTask(BannerRegistry.BannerHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void run() {
        if( holder.shown.compareAndSet( false, true )) {
            holder.adView.load(holder.placementId, true);

            Logger.debug( "Banner - show - container: "+holder.presenter);
            holder.presenter.attach( holder.adView, activity );
        }
    }
}
