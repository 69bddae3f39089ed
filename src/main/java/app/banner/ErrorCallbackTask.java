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
    public final BannerView2 bannerView;
    public final BannerError error;

    public ErrorCallbackTask(BannerView2 bannerView, BannerError error) {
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
                // The method must be public and take a BannerView2 and a BannerError in that
                // order. Failures are only logged.
                Method method = bannerView.activity.getClass().getMethod( bannerView.onErrorMethod, BannerView2.class, BannerError.class );
                method.invoke( bannerView.activity, bannerView, error );
            } catch (NoSuchMethodException|IllegalArgumentException|IllegalAccessException|InvocationTargetException e) {
                Logger.trace( e );
            }
        }
    }
}
