/*
 * Turns every click event on a banner's request into a ClickCallbackTask on the work executor,
 * where the listener and the reflective click method run.
 */
package app.banner;

import com.fyber.fairbid.common.lifecycle.EventStream;

public class ClickStreamListener implements EventStream.EventListener {
    public final BannerView bannerView;

    public ClickStreamListener(BannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onEvent(Object o) {
        // perform the onClick callback
        bannerView.workExecutor.submit(new ClickCallbackTask(bannerView), true);
    }
}
