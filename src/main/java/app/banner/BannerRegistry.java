/*
 * Keeps at most one banner per placement id in a static map and drives its life cycle from host
 * calls. showBanner builds or reuses a BannerHolder and posts ShowBannerTask on the UI thread, and
 * hideBanner posts HideBannerTask. destroyBanner removes the holder at once but defers
 * DestroyBannerTask until the holder's loadFuture completes. The shown and destroyed flags are
 * compare-and-set, so each attach, detach and destroy happens once per state change.
 */
package app.banner;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerAdView;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BannerRegistry {

    /**
     * Keyed by placement id. It is a concurrent map because BannerHolder's error callback reads it
     * without holding the class lock before it calls destroyBanner.
     */
    public static final ConcurrentHashMap<Integer, BannerHolder> banners = new ConcurrentHashMap<Integer, BannerHolder>();

    /**
     * Reuses the existing holder only when its options equal the requested ones; otherwise the old
     * holder is destroyed and a new one replaces it. Example: show(5, A) and then show(5, B) with
     * unequal options destroys holder A and creates holder B.
     */
    public synchronized static void showBanner(int id, BannerOptions options, Activity activity) {
        if( options==null ) {
            // Null means the defaults, so a repeated show with null reuses the holder.
            options = new BannerOptions();
        }
        BannerHolder bannerHolder = banners.get(id);
        if( bannerHolder == null || !bannerHolder.options.equals(options)||bannerHolder.placementId != id ) {
            // create new banner
            if( bannerHolder!=null ) {
                // Removes the old entry before the new holder is put, so destroyBanner's removal
                // cannot evict the replacement.
                destroyBanner( id );
            }

            Logger.info( "Creating new banner ad" );
            bannerHolder = new BannerHolder( activity, id, options );
            banners.put( id, bannerHolder );
        }
        // Posted even for a reused holder; ShowBannerTask does nothing unless the holder is
        // currently not shown.
        activity.runOnUiThread( new ShowBannerTask( bannerHolder, activity ));
    }

    /**
     * The map entry goes away immediately, but view teardown waits until loadFuture completes, so
     * a banner still loading is torn down only after onLoad or onError sets it.
     */
    public synchronized static void destroyBanner( int id ) {
        BannerHolder holder = banners.remove( id );
        if( holder!=null ) {
            // destroy returns true only on the first call, which also cancels the view's mediation
            // request, so teardown is never queued twice.
            if( holder.destroy() ) {
                // if holder was not yet destroyed, destroy
                AbstractFuture<?> f = holder.loadFuture;
                f.listeners.add(() -> {
                    // The ad view's context is cast to Activity to reach its UI thread, so the
                    // view must have been built with an Activity.
                    if( holder.adView!=null && holder.adView.getContext()!=null ) {
                        Activity activity = (Activity)holder.adView.getContext();
                        activity.runOnUiThread( new DestroyBannerTask( holder ));
                    }
                }, ExecutorPool.getInstance());
            }
        }
    }

    public synchronized static void hideBanner( int id ) {
        BannerHolder holder = banners.get( id );
        if( holder!=null) {
            if (holder.adView != null && holder.adView.getContext() != null) {
                // Only a shown holder is hidden. Clearing shown here rather than in the task means
                // a repeated hide posts nothing, and a later show can attach again.
                if( holder.shown.compareAndSet( true, false )) {
                    Activity activity = (Activity)holder.adView.getContext();
                    activity.runOnUiThread( new HideBannerTask( holder ));
                }
            }
        }

    }

    public static boolean isUnity3d() {
        return "unity3d".equals(Framework.framework);
    }


    public static class BannerHolder {
        public final BannerPlacer presenter;
        public final BannerAdView adView;
        public final int placementId;
        public final BannerOptions options;
        public final AtomicBoolean shown = new AtomicBoolean(false);
        /**
         * Completed with null on both load and error, so the teardown queued by destroyBanner runs
         * in either case.
         */
        public SettableFuture<Void> loadFuture = SettableFuture.create();
        public AtomicBoolean destroyed = new AtomicBoolean(false);

        public BannerHolder( Activity act, int placement, BannerOptions opt ) {
            placementId = placement;
            if( opt==null ) {
                opt = new BannerOptions();
            }
            options = opt;
            adView = new BannerAdView(act, placement);
            adView.setBannerOptions( opt );
            BannerPlacementConfig config = opt.internalOptions;
            ViewGroup container = config.getContainer();
            // Strategy order: a container given in the options wins, then a popup when the
            // framework is Unity, otherwise placement on the activity.
            if (container != null) {
                presenter = new ViewGroupBannerPlacement(container);
            } else if (BannerRegistry.isUnity3d()) {
                // unity
                presenter = new PopupBannerPlacement(adView, config);
            } else {
                // android + anything else
                presenter = new ActivityBannerPlacement(adView, config);
            }

            // Loads and errors reach the host's listener (FairBid.banner) from here; request
            // starts, shows and clicks reach it through BannerEventConsumer.
            adView.setBannerListener(new BannerListener() {
                @Override
                public void onRequestStart(@NonNull String s) {

                }

                @Override
                public void onLoad(String placementId) {
                    // The presenter is told before loadFuture completes, so any teardown waiting
                    // on loadFuture runs after onBannerReady.
                    presenter.onBannerReady( adView );
                    loadFuture.set(null);
                    BannerListener host = FairBid.banner.listener.get();
                    if( host!=null ) {
                        host.onLoad( placementId );
                    }
                }

                @Override
                public void onError(String id, BannerError error) {
                    // Set before the removal below, so the teardown that destroyBanner queues on
                    // this future is not left waiting.
                    loadFuture.set(null);
                    if( !destroyed.get() ) {
                        // banner registry may had already replace this banner.
                        // if the current value is not this, don't remove.
                        BannerHolder holder = banners.get(placementId);
                        if( BannerHolder.this.equals(holder)) {
                            BannerRegistry.destroyBanner(placementId);
                        }
                    }
                    BannerListener host = FairBid.banner.listener.get();
                    if( host!=null ) {
                        host.onError( id, error );
                    }
                }

                @Override
                public void onClick(String placementId) {

                }

                @Override
                public void onShow(@NonNull String s, @NonNull ImpressionData impressionData) {

                }
            });
        }

        /**
         * Returns true only for the caller that flips destroyed, and that caller also marks the
         * view's current mediation request as cancelled. Every later call returns false.
         */
        public final boolean destroy() {
            boolean result = destroyed.compareAndSet( false, true );
            if( result ) {
                BannerView view = adView;
                if( view!=null ) {
                    MediationRequest req = view.mediationRequest;
                    if( req!=null ) {
                        req.cancelled = true;
                    }
                }
            }
            return result;
        }

    }

}
