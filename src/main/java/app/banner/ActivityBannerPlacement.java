/*
 * Places a banner directly in an activity's content view, centred horizontally at the configured
 * gravity, and places it again whenever the decor view's width changes. attach keeps the activity
 * in a weak reference, registers this object as a layout listener on the decor view and adds the
 * banner at wrap-content size. detach removes the banner and unregisters the listener. When the
 * width changes, onLayoutChange runs a remove-and-reattach cycle, which recomputes the layout
 * params and the cutout margin.
 */
package app.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.fyber.fairbid.internal.InsetCompat;

import java.lang.ref.WeakReference;

public class ActivityBannerPlacement implements BannerPlacer, View.OnLayoutChangeListener {

    public final BannerPlacementConfig config;
    public final BannerView banner;

    /**
     * Held weakly so that this placement does not keep the activity alive. detach and
     * onLayoutChange read it back and check it for null.
     */
    public WeakReference<Activity> activityRef;

    public ActivityBannerPlacement(BannerView banner, BannerPlacementConfig config) {
        this.banner = banner;
        this.config = config;
    }

    @Override
    public void attach(BannerView banner, Activity activity) {
        activityRef = new WeakReference<>(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | config.gravity;
        boolean layoutInCutouts = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow());
        // The listener is registered on each attach, and onLayoutChange depends on it to notice
        // width changes.
        activity.getWindow().getDecorView().addOnLayoutChangeListener(this);
        // The margin is applied only when the window lays out into short-edge cutouts and gravity
        // equals TOP exactly. A combined value such as TOP|LEFT does not match, so the banner then
        // sits at the very top.
        if (layoutInCutouts && (config.gravity == Gravity.TOP)) {
            int mTopInset = InsetCompat.getTopInset(activity.getWindow().getDecorView().getRootView());
            layoutParams.setMargins(0, mTopInset, 0, 0);
        }
        activity.addContentView(banner, layoutParams);
    }

    @Override
    public void detach(BannerView banner) {
        ViewParent viewParent = banner.getParent();
        if (viewParent != null) {
            ((ViewManager) viewParent).removeView(banner);
            // The listener is removed only when the banner had a parent and the activity can still
            // be reached.
            Activity activity = activityRef.get();
            if(activity != null) {
                activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
            }
        }
    }

    @Override
    public void onBannerReady(BannerView banner) {

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int oldWidth = oldRight - oldLeft;
        int newWidth = right - left;
        // Only a change in width triggers placement. For example, old 0..1080 and new 0..2340 give
        // widths 1080 and 2340, so the banner is reattached; a change in height alone is ignored.
        if (oldWidth != newWidth) {
            Activity activity = activityRef.get();
            if(activity != null) {
                activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
            }
            ((ViewGroup) banner.getParent()).removeView(banner);
            // The listener was removed above so that attach does not register it a second time.
            attach(banner,activityRef.get());
        }
    }
}
