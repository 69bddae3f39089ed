/*
 * Destroys a single BannerWrapper whose banner result arrived after its BannerView had already
 * been destroyed.
 */
package app.banner;

import com.fyber.fairbid.common.banner.BannerWrapper;

public class DestroyWrapperTask implements Runnable {
    public final BannerWrapper wrapper;

    public DestroyWrapperTask(BannerView bannerView, BannerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.destroyBanner( true );
    }
}
