/*
 * Runs on the UI thread after a banner's load settles. If the banner is still shown, it clears
 * shown and detaches the ad view from its presenter, then destroys the ad view.
 */
package app.banner;

import com.fyber.fairbid.internal.Logger;

public class DestroyBannerTask implements Runnable {
    public final BannerRegistry.BannerHolder holder;

    public DestroyBannerTask(BannerRegistry.BannerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if( holder.shown.compareAndSet( true, false) ) {
            Logger.debug( "Banner - destroy - hide container: "+holder.presenter);
            holder.presenter.detach( holder.adView );
        }
        Logger.debug( "Banner - destroy - banner view: "+holder.adView);
        holder.adView.destroy();
    }
}
