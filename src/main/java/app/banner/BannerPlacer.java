package app.banner;

import android.app.Activity;

/**
 * Strategy for putting a banner on screen and taking it off again.
 */
public interface BannerPlacer {
    void attach(BannerView2 banner, Activity activity);
    void detach(BannerView2 banner);
    void onBannerReady(BannerView2 banner);
}
