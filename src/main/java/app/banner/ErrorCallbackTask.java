package app.banner;

import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.internal.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Delivers an error to the listener and then to the layout-declared onError method. If the
 * activity is itself the listener, it is called once.
 */
public class ErrorCallbackTask implements Runnable {
    public final BannerView bannerView;
    public final BannerError error;

    public ErrorCallbackTask(BannerView bannerView, BannerError error) {
        this.bannerView = bannerView;
        this.error = error;
    }

    @Override
    public void run() {
        if( bannerView.listener != null ) {
            bannerView.listener.onError( Integer.toString( bannerView.placementId ), error );
            if( bannerView.listener == bannerView.activity ) {
                // the activity is the listener itself, no reflective callback needed
                return;
            }
        }

        if( bannerView.onErrorMethod !=null ) {
            try {
                // The method must be public and take a BannerView and a BannerError in that
                // order. Failures are only logged.
                Method method = bannerView.activity.getClass().getMethod( bannerView.onErrorMethod, BannerView.class, BannerError.class );
                method.invoke( bannerView.activity, bannerView, error );
            } catch (NoSuchMethodException|IllegalArgumentException|IllegalAccessException|InvocationTargetException e) {
                Logger.trace( e );
            }
        }
    }
}
