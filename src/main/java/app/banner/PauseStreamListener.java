package app.banner;

import com.fyber.fairbid.common.lifecycle.EventStream;

/**
 * Every event on the request's click stream triggers a click callback. The Boolean payload is
 * ignored.
 */
public class PauseStreamListener implements EventStream.EventListener {
    public final BannerView2 bannerView;

    public PauseStreamListener(BannerView2 bannerView2) {
        bannerView = bannerView2;
    }

    @Override
    public void onEvent(Object o) {
        Boolean paused = (Boolean) o;
        // perform the onClick callback
        bannerView.workExecutor.submit(new ClickCallbackTask(bannerView), true);
    }
}
