/*
 * Applies a creative's new size to its real view on the work executor and passes it on to the
 * view's own size listener. It also pauses or resumes the expanded signal, and it skips all of
 * this once the BannerView is destroyed.
 */
package app.banner;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.banner.BannerWrapper;

public class SizeChangeListener implements BannerWrapper.OnSizeChangeListener {
    public final BannerView bannerView;
    public final View view;
    public final BannerWrapper wrapper;

    public SizeChangeListener(BannerView bannerView, View view, BannerWrapper wrapper) {
        this.bannerView = bannerView;
        this.view = view;
        this.wrapper = wrapper;
    }

    @Override
    public void onSizeChange(int width, int height) {
        bannerView.workExecutor.execute(() -> {
            if( !bannerView.destroyed.get() ) {
                view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                if( bannerView.sizeChangeListener!=null ) {
                    bannerView.sizeChangeListener.onSizeChange( width, height );
                }
                // A creative that says it cannot refresh pauses refreshing through the expanded
                // signal until a later size change allows refresh again.
                if( wrapper.canRefresh() ) {
                    bannerView.expandedPauseSignal.resume();
                } else {
                    bannerView.expandedPauseSignal.pause();
                }

            }
        });
    }
}
