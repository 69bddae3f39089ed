/*
 * Shows a banner in a PopupWindow anchored to the activity's root view, and positions it at the
 * top or bottom through drop-down offsets. attach measures the notch and either shows an existing
 * popup or sets pendingShow. onBannerReady then builds the popup, copies a window attribute into
 * its UI visibility, picks a window layout type and shows it. Once the popup's parent lays out
 * with a positive width, the decor-view and dismiss listeners are installed and updateWidth
 * centres the popup. Later width or banner-size changes repeat that positioning. calculateYOffset
 * reads the shared notchHeight, insets and isMatchParent.
 */
package app.banner;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import app.concurrent.FutureTimeouts;
import app.util.AdapterUtils;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.internal.InsetCompat;
import com.fyber.fairbid.internal.PopupWindowCompatLayoutType;

public class PopupBannerPlacement implements
        BannerPlacer,
        View.OnLayoutChangeListener,
        PopupWindow.OnDismissListener,
        BannerWrapper.OnSizeChangeListener {

    public final BannerPlacementConfig config;
    public final BannerView banner;
    public PopupWindow popupWindow;

    public Activity activity;
    /**
     * Set by attach when no popup exists yet, so that the next onBannerReady creates and shows
     * one. Cleared by detach and after showing.
     */
    public boolean pendingShow = false;
    /**
     * Becomes true once the banner reports a MATCH_PARENT height. calculateYOffset then uses the
     * full root height as the ad height.
     */
    public boolean isMatchParent = false;
    /**
     * The insets are read from the anchor view only under cutout layout; otherwise they keep their
     * last value, 0 at first.
     */
    public int bottomInset = 0;
    public int topInset = 0;
    public int systemUiFlags = 0;
    /**
     * Notch height when FutureTimeouts.hasNotch is true (0 if the lookup fails), otherwise -1. A
     * value of zero or more selects systemUiVisibility over flags and turns off clipping in
     * updateWidth.
     */
    public int notchHeight = 0;

    public PopupBannerPlacement(@NonNull BannerView banner, BannerPlacementConfig config) {
        this.banner = banner;
        this.config = config;
    }

    @Override
    public void attach(BannerView banner, Activity activity) {
        this.activity = activity;
        if (FutureTimeouts.hasNotch(banner.getContext())) {
            // This default makes a failed lookup give a notch height of 0 rather than leaving the
            // value unset.
            int[] notchSize = {0, 0};
            try {
                // Huawei devices expose the notch size through a vendor class
                Class<?> notchSizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                notchSize = (int[]) notchSizeUtil.getMethod("getNotchSize").invoke(notchSizeUtil);
            } catch (Throwable ignored) {
            }
            // Index 1 of the returned pair is taken as the height.
            notchHeight = notchSize[1];
        } else {
            notchHeight = -1;
        }

        // An existing popup is shown again at once; otherwise showing waits for onBannerReady.
        if (popupWindow != null) {
            boolean cutout = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow()) ||
                    FutureTimeouts.hasNotch(activity);
            showPopup(banner, cutout);
        } else {
            pendingShow = true;
        }
    }

    @Override
    public void detach(BannerView banner) {
        // Clearing pendingShow stops a later onBannerReady from showing a detached banner.
        // Dismissal is skipped once the activity is finishing.
        pendingShow = false;
        if (canOperatePopup()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onBannerReady(BannerView banner) {
        if (!pendingShow) {
            return;
        }
        if (banner.destroyed.get()) {
            return;
        }

        // A popup that is already showing is left as it is, so repeated ready calls don't stack
        // windows. pendingShow stays true in that case.
        if (popupWindow == null || !popupWindow.isShowing()) {
            popupWindow = new PopupWindow(banner,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            banner.setOnSizeChangeListener(this);
            popupWindow.setAnimationStyle(0);
            systemUiFlags = (notchHeight >= 0)
                    ? activity.getWindow().getAttributes().systemUiVisibility
                    : activity.getWindow().getAttributes().flags;
            popupWindow.getContentView().setSystemUiVisibility(systemUiFlags);

            boolean cutout = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow())
                    || FutureTimeouts.hasNotch(activity);
            // Sub-panel is the default type. Without cutout layout, API 28 and above use the
            // attached-dialog type instead. With cutout layout, the insets are captured for
            // calculateYOffset.
            int windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
            if (cutout) {
                bottomInset = InsetCompat.getBottomInset(getAnchorView());
                topInset = InsetCompat.getTopInset(getAnchorView());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                }
            }
            PopupWindowCompatLayoutType.setWindowLayoutType(popupWindow, windowLayoutType);
            showPopup(banner, cutout);
            pendingShow = false;
        }
    }

    public final void showPopup(BannerView banner, boolean cutout) {
        // showAsDropDown places the popup below the anchor, which is the root view, so the
        // negative offsets from calculateYOffset lift it back into the screen.
        int y = calculateYOffset(banner);
        popupWindow.setTouchable(true);

        if (cutout) {
            // Turning clipping off lets the popup extend into the cutout area.
            popupWindow.setClippingEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupWindow.showAsDropDown(getAnchorView(), 0, y, Gravity.CENTER);
        } else {
            popupWindow.showAsDropDown(getAnchorView(), 0, y);
        }

        // The popup's container gets the content id and a one-shot layout listener, which finishes
        // setup once it has a real width.
        ViewGroup contentParent = findContentParent(banner);
        if (contentParent != null) {
            contentParent.setId(android.R.id.content);
            contentParent.addOnLayoutChangeListener(contentLayoutListener);
        }
    }

    /**
     * Keeps waiting until the observed view has a positive width. It then removes itself, hooks
     * width tracking and dismiss cleanup, and centres the popup using that width.
     */
    public View.OnLayoutChangeListener contentLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(@NonNull View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (v.getWidth() > 0) {
                v.removeOnLayoutChangeListener(this);
                if (activity != null) {
                    if (activity.getWindow() != null &&
                            activity.getWindow().getDecorView() != null) {
                        activity.getWindow().getDecorView().addOnLayoutChangeListener(PopupBannerPlacement.this);
                        popupWindow.setOnDismissListener(PopupBannerPlacement.this);
                        PopupBannerPlacement.this.updateWidth(v.getWidth());
                    }
                }
            }
        }
    };

    /**
     * Prefers the parent ViewGroup of the popup's content view. Otherwise it falls back to the
     * banner's root view, and returns null if neither is a ViewGroup.
     */
    public final ViewGroup findContentParent(BannerView banner) {
        if (popupWindow != null &&
                popupWindow.getContentView() != null &&
                popupWindow.getContentView().getParent() != null &&
                popupWindow.getContentView().getParent() instanceof ViewGroup) {
            return (ViewGroup) popupWindow.getContentView().getParent();
        } else if (banner.getRootView() instanceof ViewGroup) {
            return (ViewGroup) banner.getRootView();
        }
        return null;
    }

    /**
     * In portrait the notch height is added, clamped at 0 so that -1 counts as 0. Bottom example:
     * ad height 150, bottomInset 0 and a notch of 80 give -150 - 0 + 80 = -70. Any other gravity
     * returns -rootHeight + topInset + yOffset; for example, root 2000 and topInset 60 give -1940,
     * which places the popup 60 below the top.
     */
    public final int calculateYOffset(BannerView banner) {
        int yOffset = 0;
        boolean isPortrait = getRootHeight() > getRootWidth();
        if (isPortrait) {
            yOffset = Math.max(0, notchHeight);
        }
        if (config.gravity == Gravity.BOTTOM) {
            int adHeight;
            if (isMatchParent) {
                adHeight = getRootHeight();
            } else {
                adHeight = config.adSize == null ? banner.getAdHeight() : config.adSize.getHeight();
                // A height of zero or less falls back to 50 converted through
                // AdapterUtils.toPixels.
                if (adHeight <= 0) {
                    adHeight = AdapterUtils.toPixels(activity, 50);
                }
            }
            return -adHeight - bottomInset + yOffset;
        } else {
            return -getRootHeight() + topInset + yOffset;
        }
    }

    /**
     * Removes the decor-view listener that contentLayoutListener added, so a dismissed popup stops
     * reacting to layout.
     */
    @Override
    public void onDismiss() {
        if (activity != null) {
            if (activity.getWindow() != null &&
                    activity.getWindow().getDecorView() != null) {
                activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
            }
        }
    }

    @Override
    public void onLayoutChange(@NonNull View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only width changes of a showing popup reposition it, and insets are refreshed only under
        // cutout layout. updateWidth receives the popup's current width, not the decor view's new
        // width.
        if (popupWindow.isShowing()) {
            int oldWidth = oldRight - oldLeft;
            int newWidth = right - left;
            if (oldWidth != newWidth) {
                if (activity != null && InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow())) {
                    bottomInset = InsetCompat.getBottomInset(getAnchorView());
                    topInset = InsetCompat.getTopInset(getAnchorView());
                }
                updateWidth(popupWindow.getWidth());
            }
        }
    }

    @Override
    public void onSizeChange(int width, int height) {
        // isMatchParent is updated even while the popup is hidden, so the next offset calculation
        // sees it.
        isMatchParent = height == ViewGroup.LayoutParams.MATCH_PARENT;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.getContentView().setSystemUiVisibility(systemUiFlags);
            // Re-arms the one-shot content listener so that the popup is centred again after the
            // resized banner lays out.
            ViewGroup contentParent = findContentParent(banner);
            if (contentParent != null) {
                contentParent.setId(android.R.id.content);
                contentParent.addOnLayoutChangeListener(contentLayoutListener);
            }
        }
    }

    public final void updateWidth(int newWidth) {
        int yOffset = calculateYOffset(banner);
        // xOffset centres the popup. For example, root 1080 and width 720 give (1080 - 720) / 2 =
        // 180. A width of zero or less leaves it at 0.
        int xOffset = 0;
        if (newWidth > 0) {
            xOffset = (getRootWidth() - newWidth) / 2;
        }
        if (canOperatePopup()) {
            if (notchHeight >= 0) {
                popupWindow.setClippingEnabled(false);
            }
            popupWindow.update(getAnchorView(), xOffset, yOffset, newWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Guards popup calls against a missing popup, a missing activity, or an activity that is
     * finishing.
     */
    private boolean canOperatePopup() {
        return activity != null && !activity.isFinishing() && popupWindow != null;
    }

    /**
     * Requires attach to have set activity first.
     */
    public final View getAnchorView() {
        return activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Uses the live size of the root view, and falls back to AdapterUtils' screen size when the
     * activity or window is unavailable. Before layout the root view reports 0, which makes
     * calculateYOffset treat the screen as not portrait.
     */
    public final int getRootWidth() {
        if (activity != null) {
            if (activity.getWindow() != null &&
                    activity.getWindow().getDecorView() != null &&
                    activity.getWindow().getDecorView().getRootView() != null) {
                return activity.getWindow().getDecorView().getRootView().getWidth();
            }
        }
        return AdapterUtils.getScreenWidth(activity);
    }

    public final int getRootHeight() {
        if (activity != null) {
            if (activity.getWindow() != null &&
                    activity.getWindow().getDecorView() != null &&
                    activity.getWindow().getDecorView().getRootView() != null) {
                return activity.getWindow().getDecorView().getRootView().getHeight();
            }
        }
        return AdapterUtils.getScreenHeight(activity);
    }
}
