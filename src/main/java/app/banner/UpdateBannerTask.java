/*
 * Runs on the work executor after onDisplayResult swaps in a new wrapper. It attaches the new view
 * when asked, then destroys the previous wrapper and pushes the new size to the real view and the
 * view's size listener.
 */
package app.banner;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.mediation.request.MediationRequest;

public class UpdateBannerTask implements Runnable {
    public final BannerView bannerView;
    public final boolean shouldAttach;
    public final BannerWrapper wrapper;
    public final MediationRequest request;
    public final BannerWrapper previousWrapper;

    public UpdateBannerTask(BannerView bannerView, boolean shouldAttach, BannerWrapper wrapper, MediationRequest request, BannerWrapper previousWrapper) {
        this.bannerView = bannerView;
        this.shouldAttach = shouldAttach;
        this.wrapper = wrapper;
        this.request = request;
        this.previousWrapper = previousWrapper;
    }

    @Override
    public void run() {
        if( shouldAttach ) {
            BannerView.attachBanner( bannerView, wrapper, request );
        }

        // Runs only on a real swap. The first display, with no previous wrapper, and a repeat of
        // the same wrapper both skip disposal and the size update.
        if( previousWrapper !=null && wrapper != previousWrapper ) {
            // we have another view on screen. dispose
            previousWrapper.destroyBanner(true);

            View view = bannerView.wrapper.getRealBannerView();
            if( bannerView.sizeChangeListener!=null && view!=null ) {
                // size might change
                if( !bannerView.destroyed.get() ) {
                    // combining size listener logic here
                    int width = wrapper.getAdWidth();
                    int height = wrapper.getAdHeight();
                    // Example: a new 728 by 90 creative resizes the real view to 728x90, centered,
                    // and reports 728 and 90 to the size listener.
                    view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                    // force re-layout
                    view.requestLayout();
                    bannerView.sizeChangeListener.onSizeChange(width, height);
                }
            }
        }
    }
}
