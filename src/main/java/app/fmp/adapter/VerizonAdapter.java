/*
 * Connects the Verizon Ads SDK to the mediation layer for interstitial, rewarded and banner
 * placements. onInit checks the application context, reads the site ID and records which ad types
 * have placements; onStart then passes that site ID to the SDK and, on success, builds the request
 * metadata shared by all loads. performNetworkFetch returns a BAD_CREDENTIALS failure while
 * initialization has not succeeded. Otherwise each fetch builds a fresh AdDisplay and cached-ad
 * object and wires them to SDK load and event listeners, and the load listener completes the
 * returned future with either the ready ad or a FetchFailure. Display, click, reward and close
 * outcomes reach the caller only through that AdDisplay.
 */
package app.fmp.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.verizon.ads.ActivityStateManager;
import com.verizon.ads.Configuration;
import com.verizon.ads.ErrorInfo;
import com.verizon.ads.RequestMetadata;
import com.verizon.ads.VASAds;
import com.verizon.ads.edition.StandardEdition;
import com.verizon.ads.inlineplacement.AdSize;
import com.verizon.ads.inlineplacement.InlineAdFactory;
import com.verizon.ads.inlineplacement.InlineAdView;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.interstitialplacement.InterstitialAdFactory;

import app.adtype.registry.AdTypeRegistry;
import app.concurrent.FutureTimeouts;
import app.util.AdapterUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network adapter for the Verizon Ads SDK (interstitial, rewarded and banner placements).
 */
public class VerizonAdapter extends NetworkAdapter {

    /**
     * Filled only by onInit, with one entry per ad type that has a configured placement;
     * getConfiguredAdTypeCapabilities returns this same set object.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Built in onStart only when SDK initialization succeeds and attached to every interstitial
     * and banner factory; when it stays null, performNetworkFetch returns before any factory is
     * created.
     */
    public RequestMetadata requestMetadata;
    /**
     * Set by onInit to a single 320x50 size, so every banner request asks for that size only.
     */
    public List<AdSize> adSizes;
    public String siteId;
    /**
     * Result of the SDK initialize call in onStart; performNetworkFetch checks it before anything
     * else.
     */
    public boolean initialized = false;

    @Override
    public Network getNetwork() {
        return Network.VERIZON;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // Reads the raw site_id value on each call instead of the siteId field, so the result does
        // not depend on onInit having run.
        return Collections.singletonList("Site ID: " + getConfiguration().getValue("site_id"));
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.verizon.ads.interstitialvastadapter.VASTActivity",
                "com.verizon.ads.webview.MRAIDExpandedActivity",
                "com.verizon.ads.interstitialwebadapter.WebViewActivity"
        );
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    @DrawableRes
    public int getIconResource() {
        return R.drawable.fb_ic_network_verizon;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public boolean isOnBoard() {
        // Detects the SDK by looking up its edition class by name, so the adapter reports as
        // absent when that library is not packaged with the app.
        return AdapterUtils.isClassAvailable("com.verizon.ads.edition.StandardEdition");
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("site_id");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // Checks run in order: application context, site ID, then placements; the first failing
        // check throws ConfigurationError, and later steps, including the debug log level and
        // banner size, are skipped.
        if (getContextReference().getApp() == null) {
            throw new ConfigurationError("There is no application context, something went wrong. Verizon will not be enabled for this session");
        }

        siteId = getConfiguration().getValue("site_id");
        if (TextUtils.isEmpty(siteId)) {
            throw new ConfigurationError("No Site ID for Verizon");
        }

        // An ad type is added only if the placement registry reports ads for it; for example, a
        // configuration with only banner placements leaves the set as {BANNER}.
        AdTypeRegistry placementIds = getConfiguration().getPlacementIds();
        if (placementIds.hasAds(new Constants.AdType[]{Constants.AdType.INTERSTITIAL})) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placementIds.hasAds(new Constants.AdType[]{Constants.AdType.REWARDED})) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
        if (placementIds.hasAds(new Constants.AdType[]{Constants.AdType.BANNER})) {
            configuredAdTypes.add(Constants.AdType.BANNER);
        }

        // A site ID with no placements of any supported type is rejected here at init rather than
        // at fetch time.
        if (configuredAdTypes.isEmpty()) {
            throw new ConfigurationError("No placement for Verizon");
        }

        // SDK debug logging follows the mediation logger's enabled state at the moment onInit
        // runs.
        if (Logger.isEnabled()) {
            VASAds.setLogLevel(Log.DEBUG);
        }

        getContextReference().getApp();
        adSizes = Collections.singletonList(new AdSize(320, 50));
    }

    @Override
    public void onStart() {
        // If initialize returns false, fetches later fail with BAD_CREDENTIALS.
        initialized = StandardEdition.initialize(getContextReference().getApp(), siteId);
        if (initialized) {
            // Reports the current foreground activity to the SDK's activity state manager as
            // RESUMED; skipped when either the manager or the activity is null.
            ActivityStateManager activityStateManager = VASAds.getActivityStateManager();
            Activity activity = getContextReference().getForegroundActivity();
            if (activityStateManager != null && activity != null) {
                activityStateManager.setState(activity, ActivityStateManager.ActivityState.RESUMED);
            }

            // Mediator tag sent to the SDK with every later interstitial and banner load request.
            requestMetadata = new RequestMetadata.Builder()
                    .setMediator("fyber-3.3.0")
                    .build();
        }
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        // Completed immediately for the not-initialized and unsupported-type cases; otherwise
        // completed later by the load listener's onLoaded or onError.
        final SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();

        if (!initialized) {
            fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.BAD_CREDENTIALS, "SDK was not initialized with given siteId")));
            return fetchResultFuture;
        }

        Constants.AdType adType = fetchOptions.getAdType();
        String placementId = fetchOptions.getNetworkInstanceId();
        switch (adType) {
            case INTERSTITIAL:
            case REWARDED:
                // Interstitial and rewarded share one path; only the rewarded flag given to the
                // event listener differs, and it decides whether reward results are reported.
                final AdDisplay display = AdDisplay.newBuilder().build();
                // The cached ad receives the UI-thread executor for its later show call and shares
                // this AdDisplay with the event listener, so SDK show callbacks land on the
                // display that show returns.
                final InterstitialCachedAd cachedAd = new InterstitialCachedAd(uiThreadExecutorService, getContextReference(), display);
                final InterstitialEventListener listener = new InterstitialEventListener(display, adType == Constants.AdType.REWARDED);
                // The factory uses the activity in front at fetch time and the placement ID from
                // the fetch options; its load listener stores the loaded ad in cachedAd before
                // completing the future.
                final InterstitialAdFactory interstitialAdFactory = new InterstitialAdFactory(getContextReference().getForegroundActivity(), placementId, new InterstitialLoadListener(fetchResultFuture, cachedAd));
                interstitialAdFactory.setRequestMetaData(requestMetadata);
                // The load outcome goes to the factory's listener, while this event listener
                // receives the ad's display-time callbacks.
                interstitialAdFactory.load(listener);
                break;
            case BANNER:
                final AdDisplay bannerDisplay = AdDisplay.newBuilder().build();
                // Both banner listeners reach bannerDisplay through InlineBannerAd.getDisplay, so
                // load results, clicks and errors all go to one set of streams.
                final InlineBannerAd inlineCachedAd = new InlineBannerAd(bannerDisplay);
                final InlineEventListener inlineListener = new InlineEventListener(inlineCachedAd);
                // Banner requests use the single-size list built in onInit.
                final InlineAdFactory inlineAdFactory = new InlineAdFactory(getContextReference().getForegroundActivity(), placementId, adSizes, new InlineLoadListener(fetchResultFuture, inlineCachedAd));
                inlineAdFactory.setRequestMetaData(requestMetadata);
                inlineAdFactory.load(inlineListener);
                break;
            default:
                // Any ad type other than the three handled above fails at once with
                // CONFIGURATION_ERROR.
                fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Invalid ad type")));
                break;
        }
        return fetchResultFuture;
    }

    /**
     * The consent value is neither stored nor forwarded to the SDK.
     */
    @Override
    public void setGdprConsent(int gdprConsent) {

    }

    @Override
    public String getMarketingVersion() {
        // Prefers the edition name and version from SDK configuration, joined as name-version
        // (edition "E" with version "1.2" gives "E-1.2"); if either is null or empty it falls back
        // to the BuildConfig VERSION_NAME constant, with "N/A" as the default.
        String version = Configuration.getString("com.verizon.ads",
                "editionVersion",
                null);
        String edition = Configuration.getString("com.verizon.ads",
                "editionName",
                null);

        return !TextUtils.isEmpty(version) && !TextUtils.isEmpty(edition) ? edition + "-" + version
                : AdapterUtils.getBuildConstant("com.verizon.ads.edition.BuildConfig", "VERSION_NAME", "N/A");
    }

    /**
     * Completes one fetch future for an interstitial or rewarded load; a new instance is created
     * per fetch.
     */
    public static final class InterstitialLoadListener implements InterstitialAdFactory.InterstitialAdFactoryListener {

        public final SettableFuture<DisplayableFetchResult> future;

        public final InterstitialCachedAd cachedAd;

        public InterstitialLoadListener(SettableFuture<DisplayableFetchResult> future, InterstitialCachedAd cachedAd) {
            this.future = future;
            this.cachedAd = cachedAd;
        }

        @Override
        public void onLoaded(InterstitialAdFactory interstitialAdFactory, InterstitialAd interstitialAd) {
            // The ad is stored before the future is set because a caller reacting to the completed
            // future may call show, which uses interstitialAd.
            this.cachedAd.interstitialAd = interstitialAd;
            this.future.set(new DisplayableFetchResult(cachedAd));
        }

        @Override
        public void onError(InterstitialAdFactory interstitialAdFactory, ErrorInfo errorInfo) {
            Logger.debug("[Verizon] onError: " + errorInfo.getErrorCode() + ": " + errorInfo.getDescription());
            // SDK errors are converted by FutureTimeouts.toFetchFailure, and the future completes
            // normally with a failure result rather than exceptionally.
            FetchFailure fetchFailure = FutureTimeouts.toFetchFailure(errorInfo);
            this.future.set(new DisplayableFetchResult(fetchFailure));
        }

        /**
         * Cache count callbacks do not affect the fetch result.
         */
        @Override
        public void onCacheLoaded(InterstitialAdFactory interstitialAdFactory, int numRequested, int numReceived) {
        }

        @Override
        public void onCacheUpdated(InterstitialAdFactory interstitialAdFactory, int i) {

        }
    }

    /**
     * The CachedAd for interstitial ads.
     */
    public static final class InterstitialCachedAd implements CachedAd {
        /**
         * Runs the SDK show call; performNetworkFetch supplies the adapter's UI-thread executor.
         */
        public final Executor executor;
        public final ContextReference contextReference;
        public final AdDisplay display;
        /**
         * Null until the load listener's onLoaded assigns it.
         */
        public InterstitialAd interstitialAd;

        public InterstitialCachedAd(Executor executor, ContextReference contextReference, AdDisplay display) {
            this.executor = executor;
            this.contextReference = contextReference;
            this.display = display;
        }

        private void showOnActivity(final Activity activity) {
            interstitialAd.show(activity);
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult mediationResult, DisplayOptions displayOptions) {
            // The foreground activity is captured on the calling thread and handed to the posted
            // task; with no activity, NOT_READY is sent at once, and the same display is returned
            // either way so the caller sees the outcome through its stream.
            Activity activity = contextReference.getForegroundActivity();
            if (activity != null) {
                executor.execute(() -> showOnActivity(activity));
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
            return display;
        }

        /**
         * Expiry is not tracked; the listener is discarded.
         */
        @Override
        public void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
        }
    }

    /**
     * Translates SDK interstitial callbacks into events on the fetch's AdDisplay; the rewarded
     * flag, fixed at fetch time, turns reward reporting on.
     */
    public static class InterstitialEventListener implements InterstitialAd.InterstitialAdListener {

        public final AdDisplay display;

        public final boolean rewarded;

        public InterstitialEventListener(AdDisplay display, boolean rewarded) {
            this.display = display;
            this.rewarded = rewarded;
        }

        @Override
        public void onAdLeftApplication(InterstitialAd interstitialAd) {

        }

        @Override
        public void onClicked(InterstitialAd interstitialAd) {
            display.clickEventStream.sendEvent(true);
        }

        @Override
        public void onClosed(InterstitialAd interstitialAd) {
            // A close with no earlier onVideoComplete reports the reward as not earned, and the
            // isDone check keeps an earlier true from being overwritten; the reward is settled
            // before the close listener fires, and the SDK ad object is then destroyed.
            if (rewarded && !display.rewardListener.state.isDone()) {
                display.rewardListener.set(false);
            }
            display.closeListener.set(true);
            interstitialAd.destroy();
        }

        @Override
        public void onError(InterstitialAd interstitialAd, ErrorInfo errorInfo) {
            // Error code 8 is reported as TIMEOUT; any other code is reported as NOT_READY.
            display.displayEventStream.sendEvent(8 == errorInfo.getErrorCode() ? DisplayResult.TIMEOUT : DisplayResult.NOT_READY);
        }

        @Override
        public void onEvent(InterstitialAd interstitialAd, String source, String eventId, Map<String, Object> arguments) {
            // Only the onVideoComplete event on a rewarded ad grants the reward; the first settled
            // result wins, so if onClosed already set false, a later onVideoComplete changes
            // nothing.
            if (rewarded && "onVideoComplete".equals(eventId)) {
                if (!display.rewardListener.state.isDone()) {
                    display.rewardListener.set(true);
                }
            }
        }

        @Override
        public void onShown(InterstitialAd interstitialAd) {
            display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }
    }

    /**
     * Completes the banner fetch future and also pushes the load outcome onto the banner's display
     * stream, because the banner's show method only returns the display and emits nothing.
     */
    public static class InlineLoadListener implements InlineAdFactory.InlineAdFactoryListener {

        public final SettableFuture<DisplayableFetchResult> future;
        public final AdDisplay display;
        public final InlineBannerAd bannerAd;

        public InlineLoadListener(SettableFuture<DisplayableFetchResult> future, InlineBannerAd bannerAd) {
            this.future = future;
            this.display = InlineBannerAd.getDisplay(bannerAd);
            this.bannerAd = bannerAd;
        }

        @Override
        public void onLoaded(InlineAdFactory inlineAdFactory, InlineAdView inlineAdView) {
            // setView runs before the future completes, so the view and its pixel size are already
            // set when the banner is handed to the caller.
            bannerAd.setView(inlineAdView);
            this.future.set(new DisplayableFetchResult(bannerAd));
            // The success display result is emitted at load time and carries the banner itself.
            this.display.displayEventStream.sendEvent(new DisplayResult(bannerAd));
        }

        @Override
        public void onError(InlineAdFactory inlineAdFactory, ErrorInfo errorInfo) {
            // A failed load both completes the future with a FetchFailure and emits a
            // REQUEST_ERROR display result built from that failure's message and reason.
            FetchFailure fetchFailure = FutureTimeouts.toFetchFailure(errorInfo);
            this.future.set(new DisplayableFetchResult(fetchFailure));
            DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR,
                    fetchFailure.message, fetchFailure.requestFailure));
            this.display.displayEventStream.sendEvent(displayResult);
        }

        @Override
        public void onCacheLoaded(InlineAdFactory inlineAdFactory, int numRequested, int numReceived) {
        }

        @Override
        public void onCacheUpdated(InlineAdFactory inlineAdFactory, int i) {

        }
    }

    /**
     * Forwards display-time banner callbacks to the shared click and display streams, and switches
     * whether the banner may be refreshed.
     */
    public static class InlineEventListener implements InlineAdView.InlineAdListener {

        public final EventStream<Boolean> clickStream;
        public final EventStream<DisplayResult> displayStream;
        public final InlineBannerAd bannerAd;

        public InlineEventListener(InlineBannerAd bannerAd) {
            this.bannerAd = bannerAd;
            // Both streams are taken once from the banner's display at construction, and every
            // later event goes to them.
            this.clickStream = InlineBannerAd.getDisplay(bannerAd).clickEventStream;
            this.displayStream = InlineBannerAd.getDisplay(bannerAd).displayEventStream;
        }

        @Override
        public void onClicked(InlineAdView inlineAdView) {
            this.clickStream.sendEvent(true);
        }

        @Override
        public void onAdRefreshed(InlineAdView inlineAdView) {

        }

        @Override
        public void onResized(InlineAdView inlineAdView) {

        }

        @Override
        public void onExpanded(InlineAdView inlineAdView) {
            // While the banner is expanded, refresh is blocked; onCollapsed enables it again, and
            // canRefresh reports the current value.
            bannerAd.refreshable.set(false);
        }

        @Override
        public void onEvent(InlineAdView inlineAdView, String source, String eventId, Map<String, Object> arguments) {

        }

        @Override
        public void onCollapsed(InlineAdView inlineAdView) {
            bannerAd.refreshable.set(true);
        }

        @Override
        public void onError(InlineAdView inlineAdView, ErrorInfo errorInfo) {
            // Uses the same mapping as interstitials: code 8 gives TIMEOUT, and any other code
            // gives NOT_READY.
            displayStream.sendEvent(8 == errorInfo.getErrorCode() ? DisplayResult.TIMEOUT : DisplayResult.NOT_READY);
        }

        @Override
        public void onAdLeftApplication(InlineAdView inlineAdView) {

        }
    }

    /**
     * Serves as both the mediation banner wrapper and the cached ad for one banner fetch; the view
     * and its pixel size are filled in by setView when the load succeeds.
     */
    public static class InlineBannerAd implements BannerWrapper, CachedAd {

        public InlineAdView adView;
        public int adWidth;
        public int adHeight;
        /**
         * Starts true and is changed only by the expand and collapse callbacks; the atomic type
         * lets those writes and canRefresh reads happen on different threads.
         */
        public AtomicBoolean refreshable = new AtomicBoolean(true);
        public final AdDisplay display;

        public InlineBannerAd(AdDisplay display) {
            this.display = display;
        }

        @Override
        public boolean canRefresh() {
            return refreshable.get();
        }

        @Override
        public View getRealBannerView() {
            return adView;
        }

        @Override
        public int getAdWidth() {
            return adWidth;
        }

        @Override
        public int getAdHeight() {
            return adHeight;
        }

        @Override
        public boolean destroyBanner(boolean b) {
            // The argument is ignored, and success is always reported after the view is destroyed.
            adView.destroy();
            return true;
        }

        @Override
        public void setSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {

        }

        /**
         * No work is needed here: the view is already loaded, and the display stream received the
         * load result when the load completed.
         */
        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            return display;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        public static AdDisplay getDisplay(InlineBannerAd banner) {
            return banner.display;
        }

        private void setView(InlineAdView inlineAdView) {
            Context context = inlineAdView.getContext();
            AdSize adSize = inlineAdView.getAdSize();
            // The SDK ad size is converted to pixels with the view's context, so getAdWidth and
            // getAdHeight return pixel values rather than the requested 320x50 units.
            adWidth = AdapterUtils.toPixels(context, adSize.getWidth());
            adHeight = AdapterUtils.toPixels(context, adSize.getHeight());
            this.adView = inlineAdView;
        }
    }
}
