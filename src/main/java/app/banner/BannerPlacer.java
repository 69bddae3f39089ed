/*
 * Defines a placement strategy: attach, detach, and a hook for when the banner is ready.
 */
package app.banner;

import android.app.Activity;

public interface BannerPlacer {
    void attach(BannerView banner, Activity activity);
    void detach(BannerView banner);
    void onBannerReady(BannerView banner);
}
