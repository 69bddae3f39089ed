/*
 * A FrameLayout that hosts a mediated banner. load sends a MediationRequest for the placement. The
 * first display result either reports an error or goes to onDisplayResult, which stores the
 * returned BannerWrapper and posts UpdateBannerTask to put its real view inside this layout. When
 * that result has a positive refresh interval, a RefreshScheduler drives refresh, and refresh
 * results land in displayResultFuture. Background, visibility and size pause signals are combined
 * for the refresh task. Callbacks reach the listener field or, by reflection, activity methods
 * named in the layout XML.
 */
package app.banner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.concurrent.CompositePauseSignal;
import app.concurrent.WorkExecutor;
import app.util.RefreshScheduler;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BannerView extends FrameLayout {
    public BannerListener listener = null;
    public Activity activity;

    /**
     * -1 means no placement yet; load treats any value of zero or less as unset.
     */
    public int placementId = -1;
    public BannerWrapper.OnSizeChangeListener sizeChangeListener;

    public BannerPlacementConfig internalOptions;
    public AtomicBoolean destroyed = new AtomicBoolean( false );
    public MediationRequest mediationRequest;
    public String onLoadedMethod = null;
    public String onErrorMethod = null;
    public String onClickMethod = null;
    public BannerWrapper wrapper;
    public ScheduledThreadPoolExecutor executor = ExecutorPool.getInstance();
    public WorkExecutor workExecutor = WorkExecutor.getInstance();
    /**
     * Makes load a one-time call per view. It is never reset, so a load that fails for lack of a
     * placement id cannot be retried on the same view.
     */
    public AtomicBoolean loadStarted = new AtomicBoolean( false );
    /**
     * True when the first display result had a positive refresh interval; destroy reads it to
     * decide whether to wait on displayResultFuture.
     */
    public AtomicBoolean expanded = new AtomicBoolean( false );
    public RefreshScheduler refreshScheduler;
    /**
     * RefreshResultListener fills this with each refresh outcome and its request; for expanded
     * banners, destroy attaches DestroyBannerCallback here.
     */
    public SettableFuture<Pair<DisplayResult, MediationRequest>> displayResultFuture = SettableFuture.create();
    /**
     * All three signals are created in onDisplayResult only for expanded banners. Otherwise they
     * stay null, and the window and visibility hooks do nothing.
     */
    public CompositePauseSignal compoundSignal;
    public PauseSignal expandedPauseSignal;
    public PauseSignal visibilityPauseSignal;

    /**
     * Inflation constructor. The context is cast straight to Activity and attrs is read without a
     * null check, so both must be valid. Callback method names come from the onAdLoaded, onError
     * and onClick attributes.
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        String attr = attrs.getAttributeValue(null, "onAdLoaded");
        onLoadedMethod = attr;
        attr = attrs.getAttributeValue(null, "onError");
        onErrorMethod = attr;
        attr = attrs.getAttributeValue(null, "onClick");
        onClickMethod = attr;
        // the placement id is only taken from the layout when loadAdOnCreate is set
        String loadAd = attrs.getAttributeValue(null, "loadAdOnCreate");
        // Example: loadAdOnCreate="TRUE" with placementId="42" sets the id to 42. Without the flag
        // the id stays -1 and must come from load.
        if (loadAd != null && loadAd.toLowerCase(Locale.US).equals("true")) {
            String strPlacementId = attrs.getAttributeValue(null, "placementId");
            if (!TextUtils.isEmpty(strPlacementId) && TextUtils.isDigitsOnly(strPlacementId)) {
                try {
                    // Digits that overflow int, such as 9999999999, throw and are swallowed, which
                    // leaves placementId at -1.
                    placementId = Integer.parseInt(strPlacementId);
                } catch (Exception e) {
                }
            }
        }
    }

    public BannerView(Activity activity, int placementId) {
        super(activity);
        this.activity = activity;
        this.placementId = placementId;
    }

    public void setOnSizeChangeListener(BannerWrapper.OnSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    /**
     * Example: an id of 7 from the layout wins over load(9, ...), because the argument is used
     * only when the current id is zero or less.
     */
    public void load( int placementId, boolean shouldAttach ) {
        if( loadStarted.compareAndSet( false, true )) {
            if( this.placementId<=0 ) {
                this.placementId = placementId;
            }
            if( this.placementId<=0 ) {
                // no way to make request..
                Logger.error( "BannerView - There was no proper placement id to request" );
                BannerError e = createBannerError("There was no proper placement id to request", RequestFailure.CONFIGURATION_ERROR);
                // The error callback is posted to the work executor rather than called here, and
                // loadStarted stays true.
                workExecutor.submit(new ErrorCallbackTask(this, e), true);
                return;
            }

            this.destroyed.set( false );
            MediationManager manager = MediationManager.getInstance();
            MediationRequest mediationRequest = new MediationRequest( Constants.AdType.BANNER, this.placementId );
            this.mediationRequest = mediationRequest;
            mediationRequest.executor = this.executor;
            mediationRequest.displayTimeout = 10000;

            if( internalOptions == null ) {
                // always have options
                internalOptions = new BannerPlacementConfig();
            }

            // The layout size becomes the requested creative size. MATCH_PARENT and WRAP_CONTENT
            // pass through as their raw negative constants, and with no layout params adSize keeps
            // its earlier value.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if( layoutParams!=null ) {
                if( layoutParams instanceof FrameLayout.LayoutParams ) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                }
                CreativeSize creativeSize = CreativeSize.Builder.newBuilder()
                        .withWidth(layoutParams.width)
                        .withHeight(layoutParams.height)
                        .build();
                internalOptions.adSize = creativeSize;
            }


            mediationRequest.bannerPlacementConfig = internalOptions;
            manager.show( mediationRequest );


            // Handles the first display event only. A success goes to onDisplayResult, a failed
            // result becomes an error carrying its fetch failure, and a null result becomes an
            // UNKNOWN error built from the throwable's message.
            SettableFuture.Listener displayResultListener = new SettableFuture.Listener() {
                @Override
                public void onComplete(Object result, Throwable error) {
                    DisplayResult displayResult = (DisplayResult) result;
                    if (displayResult != null) {
                        if (displayResult.isSuccess()) {
                            onDisplayResult( BannerView.this, displayResult, BannerView.this.mediationRequest, shouldAttach );
                        } else {
                            BannerError e = createBannerError(displayResult.getErrorMessage(), displayResult.getFetchFailure());
                            workExecutor.submit(new ErrorCallbackTask(BannerView.this, e), true);
                        }
                    } else {
                        BannerError e = createBannerError( error.getMessage(), RequestFailure.UNKNOWN );
                        workExecutor.submit(new ErrorCallbackTask(BannerView.this, e), true);
                    }
                }
            };
            this.mediationRequest.displayEventStream.firstEventFuture.addListener(displayResultListener, this.mediationRequest.executor );
        }
    }

    /**
     * Only the first call tears down: the wrapper is destroyed and dropped, the request is
     * cancelled, the compound signal is unhooked and the scheduler is cancelled. It returns the
     * wrapper's destroyBanner result, or false with no wrapper, and returns true on every later
     * call.
     */
    public boolean destroy() {
        if( destroyed.compareAndSet( false, true ) ) {
            setOnSizeChangeListener(null);
            boolean result = false;
            if( wrapper!=null ) {
                wrapper.setSizeChangeListener( null );
                result = wrapper.destroyBanner( true );
                wrapper = null;
            }
            if( this.mediationRequest!=null ) {
                this.mediationRequest.cancelled = true;
            }
            if( this.compoundSignal!=null ) {
                // Removing the compound signal from each child's listeners stops the background,
                // visibility and expanded signals from notifying it after teardown.
                for( PauseSignal ps: this.compoundSignal.childSignals) {
                    ps.listeners.remove(compoundSignal);
                }
            }
            if( this.refreshScheduler!=null ) {
                this.refreshScheduler.cancel();
                if( expanded.get() ) {
                    // An expanded banner may still have a refresh request in flight, so its
                    // eventual result is passed to DestroyBannerCallback on the work executor.
                    displayResultFuture.addListener( new DestroyBannerCallback(this), workExecutor );
                }
            }
            setVisibility(View.INVISIBLE);
            return result;
        }
        return true;
    }

    /**
     * Falls back to 50 when the view is destroyed, has no wrapper or has no real banner view;
     * getAdWidth falls back to 320 in the same cases.
     */
    public int getAdHeight() {
        if( !destroyed.get() && wrapper!=null && wrapper.getRealBannerView()!=null ) {
            return wrapper.getAdHeight();
        }
        return 50;
    }

    public int getAdWidth() {
        if( !destroyed.get() && wrapper!=null && wrapper.getRealBannerView()!=null ) {
            return wrapper.getAdWidth();
        }
        return 320;
    }

    public void setInternalBannerOptions(BannerPlacementConfig internalOptions) {
        this.internalOptions = internalOptions;
    }

    /**
     * Handles both the first load and refreshes. Refresh requests have refresh set, so they
     * skip scheduler setup and the load callback.
     */
    public static void onDisplayResult( BannerView bannerView, DisplayResult displayResult, MediationRequest request, boolean shouldAttach) {
        BannerWrapper wrapper = displayResult.getBannerWrapper();
        // A result that arrives after destroy only has its wrapper destroyed; nothing is attached
        // and no callback fires.
        if( bannerView.destroyed.get() && wrapper!=null ) {
            bannerView.workExecutor.submit(new DestroyWrapperTask(bannerView, wrapper), true);
        } else {
            if (!request.refresh) {
                // expanded
                bannerView.expanded.set(request.refreshInterval > 0);
                if (bannerView.expanded.get()) {
                    // Example: a refreshInterval of 30 schedules the first refresh 30 seconds out,
                    // and the same interval and expandedBannerTimeout go to both tasks.
                    int refreshInterval = request.refreshInterval;
                    int timeout = request.expandedBannerTimeout;

                    // setup refresh scheduler
                    ScheduledThreadPoolExecutor executor = bannerView.executor;
                    ContextReference contextRef = MediationManager.getInstance().contextRef;
                    bannerView.expandedPauseSignal = new PauseSignal("Expanded banner");
                    bannerView.visibilityPauseSignal = new PauseSignal("Banner visibility");
                    // Joins the app background signal with this view's visibility signal and its
                    // size-driven expanded signal for the refresh task.
                    bannerView.compoundSignal = new CompositePauseSignal("BannerView compound signal",
                            contextRef.backgroundSignal,
                            bannerView.visibilityPauseSignal,
                            bannerView.expandedPauseSignal);
                    ExpandedTimeoutTask timeoutCallback = new ExpandedTimeoutTask(bannerView, refreshInterval, timeout);
                    ExpandedRefreshTask refreshTask = new ExpandedRefreshTask(bannerView, bannerView.compoundSignal, executor, refreshInterval, timeoutCallback, timeout);
                    bannerView.refreshScheduler = new RefreshScheduler(refreshTask, timeoutCallback, executor);
                    bannerView.refreshScheduler.schedule( refreshInterval, TimeUnit.SECONDS );
                }

                bannerView.workExecutor.submit(new LoadCallbackTask(bannerView), true);
            }

            if( wrapper != null ) {
                ClickStreamListener clickStreamListener = new ClickStreamListener( bannerView );
                // listen on the request to know when user clicks on banner
                request.clickEventStream.addListener( clickStreamListener, request.executor );

                if( bannerView.refreshScheduler!=null ) {
                    // Each delivered banner, whether first or refreshed, resets the scheduler.
                    bannerView.refreshScheduler.reset();
                }

                // The fields are swapped now, before the posted update runs, so the old wrapper is
                // passed along for UpdateBannerTask to destroy.
                BannerWrapper oldWrapper = bannerView.wrapper;
                bannerView.wrapper = wrapper;
                bannerView.mediationRequest = request;

                // update view
                bannerView.workExecutor.submit(new UpdateBannerTask(bannerView, shouldAttach, wrapper, request, oldWrapper), true);

                if( bannerView.expanded.get() ) {
                    // Only expanded banners register AuctionResultCallback on the new request's
                    // impression listener.
                    bannerView.mediationRequest.impressionListener.addListener(new AuctionResultCallback(bannerView), bannerView.executor);
                }

            } else {
                Logger.error( "BannerView - There's an unknown issue with the banner...." );
            }
        }
    }

    /**
     * Reports whether the attach happened through request.adDisplayedListener. A request flagged
     * as cancelled reports false.
     */
    public static void attachBanner(BannerView bannerView, BannerWrapper wrapper, MediationRequest request) {
        if (!request.cancelled) {
            View realBannerView = wrapper.getRealBannerView();
            if (null != realBannerView) {
                Logger.debug("BannerView - Attaching the banner to the UI hierarchy");
                // An Android view can have only one parent, so the real banner view is removed
                // from any earlier parent before it is added here.
                ViewParent parent = realBannerView.getParent();
                if (parent != null) {
                    // Detaching the real banner view from its current parent
                    ((ViewManager) parent).removeView(realBannerView);
                }

                bannerView.removeAllViews();
                bannerView.addView(realBannerView, new FrameLayout.LayoutParams(
                        wrapper.getAdWidth(), wrapper.getAdHeight(), Gravity.CENTER));

                // Later size changes of the creative go through SizeChangeListener, which also
                // pauses or resumes refresh.
                wrapper.setSizeChangeListener(new SizeChangeListener(bannerView, realBannerView, wrapper));

                bannerView.setVisibility(VISIBLE);
                request.adDisplayedListener.set(true);
            }
        } else {
            request.adDisplayedListener.set(false);
        }
    }

    /**
     * Called for each refresh. It needs a prior load, because it copies displayTimeout from the
     * current mediationRequest. Its outcome is not shown here; RefreshResultListener stores it in
     * displayResultFuture.
     */
    public static void refresh( BannerView bannerView ) {
        Logger.debug( "BannerView - About to perform a new banner fetch refresh" );
        if( bannerView.destroyed.get() ) {
            // exit loop
            Logger.debug( "BannerView - The banner has already been destroyed, not proceeding with the refresh..." );
            return;
        }

        MediationRequest refreshRequest = new MediationRequest( Constants.AdType.BANNER, bannerView.placementId );
        refreshRequest.displayTimeout = bannerView.mediationRequest.displayTimeout;
        refreshRequest.bannerPlacementConfig = bannerView.internalOptions;
        refreshRequest.refresh = true;
        refreshRequest.automatic = true;

        MediationManager manager = MediationManager.getInstance();
        manager.show( refreshRequest );

        SettableFuture.Listener refreshResultListener = new RefreshResultListener(bannerView, refreshRequest);
        refreshRequest.displayEventStream.firstEventFuture.addListener( refreshResultListener, refreshRequest.executor );
    }

    @NonNull
    public static BannerError createBannerError(String errorMessage, RequestFailure failure) {
        return new BannerError() {
            @Override
            public String getErrorMessage() {
                return errorMessage;
            }

            @Override
            public RequestFailure getFailure() {
                return failure;
            }
        };
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching to a window resumes the visibility signal and detaching pauses it; both do
        // nothing until an expanded banner has created the signal.
        if( visibilityPauseSignal!=null ) {
            visibilityPauseSignal.resume();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( visibilityPauseSignal!=null ) {
            visibilityPauseSignal.pause();
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if( visibilityPauseSignal!=null ) {
            // Only VISIBLE resumes; INVISIBLE and GONE both pause.
            if( visibility==View.VISIBLE ) {
                visibilityPauseSignal.resume();
            } else {
                visibilityPauseSignal.pause();
            }
        }
    }
}
