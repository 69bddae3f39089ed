/*
 * Stores the outcome of a refresh request in the view's displayResultFuture, either as the result
 * paired with its request or as the exception. The next refresh interval then uses it instead of
 * showing it at once.
 */
package app.banner;

import android.util.Pair;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

public class RefreshResultListener implements SettableFuture.Listener {
    public final BannerView bannerView;
    public final MediationRequest request;

    public RefreshResultListener(BannerView bannerView, MediationRequest request) {
        this.bannerView = bannerView;
        this.request = request;
    }

    @Override
    public void onComplete(Object result, Throwable throwable) {
        DisplayResult displayResult = (DisplayResult) result;
        // A non-null throwable wins even if a result is present; the result is cast before this
        // check but used only on success.
        if( throwable != null ) {
            Logger.debug( "BannerView - Banner request finished with an error -"+throwable.getMessage()+"\nSetting its result to be used on the next time interval" );
            bannerView.displayResultFuture.setException(throwable);
        } else {
            Logger.debug( "BannerView - Banner request finished. Setting its result to be used on the next time interval" );
            bannerView.displayResultFuture.set(new Pair<>(displayResult, request));
        }
    }
}
