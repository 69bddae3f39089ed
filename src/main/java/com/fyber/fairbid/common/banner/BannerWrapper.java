package com.fyber.fairbid.common.banner;

import android.view.View;

/**
 * A network's loaded banner as the banner view sees it: the view to attach, its size, and the
 * calls to refresh-gate and dispose it.
 */
public interface BannerWrapper {

    /**
     * Null means there is no live banner.
     */
    View getRealBannerView();

    /**
     * Pixels, or a LayoutParams constant such as WRAP_CONTENT.
     */
    int getAdWidth();

    /**
     * Pixels or a LayoutParams constant, as for the width.
     */
    int getAdHeight();

    /**
     * False pauses the refresh cycle while this banner is shown.
     */
    boolean canRefresh();

    /**
     * The flag tells the network whether the user may have interacted with the banner.
     */
    boolean destroyBanner(boolean mayHaveInteracted);

    /**
     * Null clears the listener.
     */
    void setSizeChangeListener(OnSizeChangeListener listener);

    /**
     * Told when the network resizes its banner.
     */
    interface OnSizeChangeListener {
        void onSizeChange(int width, int height);
    }
}
