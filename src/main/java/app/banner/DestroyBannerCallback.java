/*
 * Handles the completion of a display future carrying a DisplayResult and its MediationRequest.
 * When the display succeeded, it destroys the produced banner wrapper.
 */
package app.banner;

import android.util.Pair;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * Destroys the fetched banner when the auction is finished but the banner should not be refreshed.
 */
public class DestroyBannerCallback implements SettableFuture.Listener<Pair<DisplayResult, MediationRequest>> {

    /**
     * The banner view argument is accepted but not stored; the callback works only from the
     * future's result.
     */
    public DestroyBannerCallback(BannerView bannerView) {
    }

    @Override
    public void onComplete(Pair<DisplayResult, MediationRequest> result, Throwable throwable) {
        // A null pair, an unsuccessful display or a null wrapper leaves nothing to destroy. The
        // throwable is never inspected.
        if (result != null) {
            DisplayResult displayResult = result.first;
            if (displayResult.isSuccess()) {
                Logger.debug("BannerView - The auction is finished but the banner should not be refreshed - destroying it.");
                BannerWrapper bannerWrapper = displayResult.getBannerWrapper();
                if (bannerWrapper != null) {
                    bannerWrapper.destroyBanner(true);
                }
            }
        }
    }
}
