/*
 * Places the banner inside a container supplied by the caller, filling it and centred
 * horizontally. On detach it removes the banner from whatever parent it has. The activity argument
 * and the ready hook are not used.
 */
package app.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class ViewGroupBannerPlacement implements BannerPlacer {

    public ViewGroup container;

    public ViewGroupBannerPlacement(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void attach(BannerView banner, Activity activity) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(banner, layoutParams);
    }

    @Override
    public void detach(BannerView banner) {
        // Removes the banner from its actual parent, which is not necessarily the container, and
        // does nothing when the banner is already detached.
        ViewParent viewParent = banner.getParent();
        if (viewParent != null) {
            ((ViewManager) viewParent).removeView(banner);
        }
    }

    @Override
    public void onBannerReady(BannerView banner) {

    }
}
