/*
 * Detaches a holder's ad view from its presenter on the UI thread. hideBanner has already cleared
 * shown, so this task leaves it alone.
 */
package app.banner;

import com.fyber.fairbid.internal.Logger;

public class HideBannerTask implements Runnable {
    public final BannerRegistry.BannerHolder holder;

    public HideBannerTask(BannerRegistry.BannerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        Logger.debug( "Banner - hide - container: "+holder.presenter);
        holder.presenter.detach( holder.adView );
    }
}
