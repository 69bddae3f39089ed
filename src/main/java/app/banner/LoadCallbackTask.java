package app.banner;

import com.fyber.fairbid.internal.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Delivers a load to the listener and then to the layout-declared onAdLoaded method. If the
 * activity is itself the listener, it is not called twice.
 */
public class LoadCallbackTask implements Runnable {
    public final BannerView bannerView;

    public LoadCallbackTask(BannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void run() {
        if( bannerView.listener != null ) {
            bannerView.listener.onLoad( Integer.toString( bannerView.placementId ));
            if( bannerView.listener == bannerView.activity ) {
                // the activity is the listener itself, no reflective callback needed
                return;
            }
        }

        if( bannerView.onLoadedMethod !=null ) {
            try {
                // The method must be public and take exactly one BannerView. Lookup and
                // invocation failures are only logged.
                Method method = bannerView.activity.getClass().getMethod( bannerView.onLoadedMethod, BannerView.class );
                method.invoke( bannerView.activity, bannerView );
            } catch (NoSuchMethodException|IllegalArgumentException|IllegalAccessException|InvocationTargetException e) {
                Logger.trace( e );
            }
        }
    }
}
