package app.banner;

import com.fyber.fairbid.internal.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Delivers a click to the listener and then to the layout-declared onClick method on the activity.
 * If the activity is itself the listener, it is called only once.
 */
public class ClickCallbackTask implements Runnable {
    public final BannerView bannerView;

    public ClickCallbackTask(BannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void run() {
        if( bannerView.listener != null ) {
            bannerView.listener.onClick( Integer.toString( bannerView.placementId ));
            if( bannerView.listener == bannerView.activity ) {
                // the activity is the listener itself, no reflective callback needed
                return;
            }
        }

        if( bannerView.onClickMethod != null ) {
            try {
                // The method must be public and take exactly one BannerView. A missing method or
                // one that throws is only logged.
                Method method = bannerView.activity.getClass().getMethod( bannerView.onClickMethod, BannerView.class );
                method.invoke( bannerView.activity, bannerView );
            } catch (NoSuchMethodException|IllegalArgumentException|InvocationTargetException|IllegalAccessException e) {
                Logger.trace( e );
            }
        }
    }
}
