/*
 * Connects the Unity Ads SDK to the mediation NetworkAdapter contract for interstitial, rewarded
 * and banner fetches. onInit checks the game id and placements, and onStart initializes the SDK
 * from the foreground activity and registers UnityAdsListener. A fullscreen fetch is settled from
 * the placement's last reported state: READY gives a PlacementAd at once, and WAITING parks the
 * future until a state change settles it. A banner fetch parks the same way, then loads a
 * BannerView on the UI thread whose BannerListener completes the future. SDK callbacks reach each
 * ad's AdDisplay by placement id through activeAds.
 */
package app.fmp.adapter;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.adtype.registry.AdTypeRegistry;
import app.util.AdapterUtils;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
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
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAdsAdapter extends com.fyber.fairbid.mediation.abstr.NetworkAdapter {
    /**
     * Starts empty and is only filled by onInit, which adds INTERSTITIAL and REWARDED; BANNER is
     * never added here, even though getAllAdTypeCapabilities lists it.
     */
    public final EnumSet<Constants.AdType> supportedAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Holds one PlacementAd per placement id. Entries are added by fetches in the READY and
     * WAITING states, and removed when the ad finishes or when a waiting fetch resolves to
     * NO_FILL, DISABLED or NOT_AVAILABLE. A later fetch for the same id replaces the earlier
     * entry.
     */
    public Map<String, PlacementAd> activeAds = new HashMap<>();

    /**
     * Holds the last state reported for each placement by onUnityAdsPlacementStateChanged. The map
     * stays empty until the first callback, and placementState reads it to decide how a fetch
     * proceeds.
     */
    public Map<String, UnityAds.PlacementState> placementStates = Collections.synchronizedMap(new HashMap<String, UnityAds.PlacementState>());

    /**
     * Holds futures for interstitial and rewarded fetches whose placement was WAITING. Each one is
     * removed and completed by the next non-WAITING state change for that id. The map keeps at
     * most one future per placement.
     */
    public Map<String, SettableFuture<DisplayableFetchResult>> waitingFetches = new HashMap<>();
    /**
     * Holds banner fetch futures that are waiting for their placement to leave WAITING. A state
     * change consults this map only when waitingFetches had no future for that placement.
     */
    public Map<String, SettableFuture<DisplayableFetchResult>> waitingBannerFetches = new HashMap<>();

    // Gives the inner classes access to the adapter's context reference
    public static ContextReference contextOf(UnityAdsAdapter adapter) {
        return adapter.getContextReference();
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("game_id");
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.unity3d.services.ads.adunit.AdUnitActivity");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Lists every type this network can serve. The configured set returned by
        // getConfiguredAdTypeCapabilities depends on onInit instead.
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return supportedAdTypes;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("Game ID: " + getConfiguration().getValue("game_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_unityads;
    }

    @StringRes
    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public String getMarketingVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.UNITYADS;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    @Override
    public boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    public boolean isOnBoard() {
        // Reports the adapter as usable only when the UnityAds class can be found at runtime.
        return AdapterUtils.isClassAvailable("com.unity3d.ads.UnityAds");
    }

    @Override
    public void onInit() throws ConfigurationError {
        // Check if UnityAds is supported
        if (!UnityAds.isSupported()) {
            throw new ConfigurationError("UnityAds is not supported on this device");
        }

        // TextUtils.isEmpty treats a null and an empty game id alike, so either one fails
        // initialization.
        if (TextUtils.isEmpty(getConfiguration().getValue("game_id"))) {
            throw new ConfigurationError("UnityAds Game ID not found");
        }

        final AdTypeRegistry placementIds = getConfiguration().getPlacementIds();

        // Only rewarded and interstitial are passed to the registry, so banner placements play no
        // part in this check.
        if (!placementIds.hasAds(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for UnityAds");
        }

        // Each type is added only when the registry has placements for it. The set is never
        // cleared, so repeated calls can only add types.
        if (placementIds.hasAds(Constants.AdType.INTERSTITIAL)) {
            supportedAdTypes.add(Constants.AdType.INTERSTITIAL);
        }

        if (placementIds.hasAds(Constants.AdType.REWARDED)) {
            supportedAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public void onStart() {
        // The SDK is initialized only when a foreground activity exists. Without one,
        // adapterStarted is set to false and no listener is registered.
        final Activity sourceContext = getContextReference().getForegroundActivity();

        if (sourceContext != null) {
            // The mediation metadata is committed before UnityAds.initialize runs.
            final MediationMetaData mediationMetaData = new MediationMetaData(sourceContext);
            mediationMetaData.setName("Heyzap");
            mediationMetaData.setVersion("3.3.0");
            mediationMetaData.commit();

            UnityAds.initialize(sourceContext, getConfiguration().getValue("game_id"), AdapterUtils.isTestMode(sourceContext));
            // Every onStart call that finds an activity registers a new UnityAdsListener. These
            // listeners fill placementStates and settle the parked futures.
            UnityAds.addListener(new UnityAdsListener());
            adapterStarted.set(true);
            UnityAds.setDebugMode(Logger.isEnabled());
        } else {
            adapterStarted.set(false);
        }
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(
            FetchOptions fetchOptions) {
        final Constants.AdType adType = fetchOptions.getAdType();
        final String instanceId = fetchOptions.getNetworkInstanceId();

        // A null or empty instance id fails at once with CONFIGURATION_ERROR, before any map is
        // read or written.
        if (TextUtils.isEmpty(instanceId)) {
            SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        // Banner fetches need a foreground activity, because loadBanner builds the BannerView from
        // it. Before any state has been reported, placementState returns WAITING, so the first
        // banner fetch is parked until a state change arrives.
        if (adType == Constants.AdType.BANNER) {
            final SettableFuture<DisplayableFetchResult> resultFuture = SettableFuture.create();

            if (getContextReference().getForegroundActivity() == null) {
                resultFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity")));
            } else if (placementState(instanceId) == UnityAds.PlacementState.READY) {
                loadBannerOnUiThread(instanceId, resultFuture);
            } else {
                waitingBannerFetches.put(instanceId, resultFuture);
            }
            return resultFuture;
        }

        final SettableFuture<DisplayableFetchResult> resultFuture = SettableFuture.create();

        // The result stays null in the WAITING case and for any state the switch does not list.
        // The future is then returned unset and is completed later by the state callback.
        DisplayableFetchResult result = null;

        // For example, with placementStates empty the state is WAITING: a PlacementAd is
        // registered and the future is parked. A later READY callback completes the future with
        // that same PlacementAd.
        switch (placementState(instanceId)) {
            case READY:
                // The rewarded flag comes from the fetch's ad type. It decides whether
                // onUnityAdsFinish reports a reward result.
                PlacementAd placementAd = new PlacementAd(
                        instanceId,
                        adType == Constants.AdType.REWARDED
                );
                activeAds.put(instanceId, placementAd);
                result = new DisplayableFetchResult(placementAd);
                break;
            case DISABLED:
            case NOT_AVAILABLE:
                result = new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available"));
                break;
            case NO_FILL:
                result = new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill"));
                break;
            case WAITING:
                placementAd = new PlacementAd(
                        instanceId,
                        adType == Constants.AdType.REWARDED
                );
                // The ad is registered while the fetch waits, so a later READY callback can return
                // this object, and NO_FILL or unavailable callbacks can remove it.
                activeAds.put(instanceId, placementAd);
                waitingFetches.put(instanceId, resultFuture);
                break;
        }

        if (result != null) {
            resultFuture.set(result);
        }

        return resultFuture;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setGdprConsent(int consent) {
        // Only consent values 0 and 1 set gdpr.consent. Any other value commits the metadata
        // without touching that key.
        MetaData metaData = new MetaData(getContextReference().getApp());
        switch (consent) {
            case 0:
                metaData.set("gdpr.consent", false);
                break;
            case 1:
                metaData.set("gdpr.consent", true);
                break;
        }
        metaData.commit();
    }

    public final void loadBannerOnUiThread(final String placementId,
                                           final SettableFuture<DisplayableFetchResult> resultFuture) {
        // BannerView is an Android view, so creating and loading it is passed to the UI-thread
        // executor, and this method returns at once.
        uiThreadExecutorService.submit(() -> loadBanner(placementId, resultFuture));
    }

    private void loadBanner(final String placementId,
                            final SettableFuture<DisplayableFetchResult> resultFuture) {
        // The size is fixed at 320 by 50. The foreground activity is read again when the task
        // runs, not taken from the check made in performNetworkFetch.
        BannerView bannerView = new BannerView(getContextReference().getForegroundActivity(), placementId, new UnityBannerSize(320, 50));

        UnityBannerWrapper bannerWrapper = new UnityBannerWrapper(bannerView);

        // The listener is attached before load, so the load callbacks reach the future and the
        // display.
        bannerView.setListener(new BannerListener(bannerWrapper, resultFuture));
        bannerView.load();
    }

    /**
     * Returns WAITING while no placement has reported a state. Once any entry exists, an id with
     * no entry counts as NOT_AVAILABLE. For example, with {A: READY}, asking about B gives
     * NOT_AVAILABLE, while asking with an empty map gives WAITING.
     */
    public final UnityAds.PlacementState placementState(final String placementId) {
        UnityAds.PlacementState placementState = UnityAds.PlacementState.WAITING;

        if (!placementStates.isEmpty()) {
            // Both branches give the same result: the stored state, or NOT_AVAILABLE when the id
            // has no entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                placementState = placementStates.getOrDefault(placementId, UnityAds.PlacementState.NOT_AVAILABLE);
            } else {
                UnityAds.PlacementState foundState = placementStates.get(placementId);
                if (foundState == null) {
                    placementState = UnityAds.PlacementState.NOT_AVAILABLE;
                } else {
                    placementState = foundState;
                }
            }
        }

        return placementState;
    }

    /**
     * Receives the SDK's global callbacks and routes them by placement id into activeAds,
     * waitingFetches and waitingBannerFetches.
     */
    public class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsClick(String placementId) {
            // A click is forwarded only when a PlacementAd for this id is still registered. Clicks
            // on placements with no ad registered are dropped.
            if (activeAds.containsKey(placementId)) {
                activeAds.get(placementId).display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Logger.error("UnityAds error detected. Error name: "+unityAdsError.name()+". Message: "+s);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // The ad is removed when it finishes, so later start or click callbacks for this id
            // are ignored until a new fetch registers an ad.
            final PlacementAd placementAd = activeAds.remove(placementId);

            if (placementAd != null) {
                // COMPLETED reports a reward of true and SKIPPED reports false, in both cases only
                // for rewarded ads. ERROR sends an internal display error and returns before the
                // close signal. Any finish state not listed goes straight to the close signal.
                switch (finishState) {
                    case COMPLETED:
                        if (placementAd.rewarded) {
                            placementAd.display.rewardListener.set(true);
                        }
                        break;
                    case SKIPPED:
                        if (placementAd.rewarded) {
                            placementAd.display.rewardListener.set(false);
                        }
                        break;
                    case ERROR:
                        placementAd.display.displayEventStream.sendEvent(
                                new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Ad display failed.", null)));
                        return;
                }

                placementAd.display.closeListener.set(true);
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            Logger.debug("UnityAds adapter = placement "+ placementId+ " changed state "+ oldState.name()+ " -> "+ newState.name());
            // The new state is stored before any future is settled, WAITING included, so fetches
            // that come later see it through placementState.
            placementStates.put(placementId, newState);
            if(newState != UnityAds.PlacementState.WAITING) {
                // Fullscreen futures take priority. The banner map is checked only when no
                // fullscreen future exists for this id, so a parked banner fetch on the same id
                // waits for a later non-WAITING change.
                final SettableFuture<DisplayableFetchResult> future = waitingFetches.remove(placementId);

                if (future != null) {
                    switch (newState) {
                        case NO_FILL:
                            activeAds.remove(placementId);
                            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill")));
                            break;
                        case DISABLED:
                        case NOT_AVAILABLE:
                            activeAds.remove(placementId);
                            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available")));
                            break;
                        case READY :
                            // READY completes the future with the PlacementAd registered at fetch
                            // time. If that entry is gone, for example after a finish callback
                            // removed it, the fetch fails as UNKNOWN.
                            PlacementAd placementAd = activeAds.get(placementId);
                            if (placementAd != null) {
                                future.set(new DisplayableFetchResult(placementAd));
                            } else {
                                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Some unknown error occurred")));
                            }
                            break;
                    }
                } else {
                    final SettableFuture<DisplayableFetchResult> bannerFuture = waitingBannerFetches.remove(placementId);

                    if (bannerFuture != null) {
                        switch (newState) {
                            case NO_FILL:
                                bannerFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill")));
                                break;
                            case DISABLED:
                            case NOT_AVAILABLE:
                                bannerFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available")));
                                break;
                            case READY:
                                // READY starts the banner load. This future is completed later by
                                // BannerListener, not here.
                                loadBannerOnUiThread(placementId, bannerFuture);
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Readiness is tracked through onUnityAdsPlacementStateChanged instead, so this callback
         * does nothing.
         */
        @Override
        public void onUnityAdsReady(String placementId) {
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            if (activeAds.containsKey(placementId)) {
                // The SDK's start callback is what reports display success on the ad's AdDisplay.
                activeAds.get(placementId).display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }
    }

    public static class UnityBannerWrapper implements BannerWrapper {

        @NonNull
        public final BannerView bannerView;

        public UnityBannerWrapper(@NonNull BannerView bannerView) {
            this.bannerView = bannerView;
        }

        @Override
        public boolean destroyBanner(boolean isRefreshing) {
            // The view is destroyed only when refreshing, and true is returned in both cases.
            if(isRefreshing) {
                bannerView.destroy();
            }
            return true;
        }

        @Override
        public int getAdHeight() {
            // Takes the height of the banner's size and converts it to pixels with the view's
            // context, using AdapterUtils.toPixels.
            return AdapterUtils.toPixels(bannerView.getContext(), bannerView.getSize().getHeight());
        }

        @Override
        public int getAdWidth() {
            return AdapterUtils.toPixels(bannerView.getContext(), bannerView.getSize().getWidth());
        }

        @Override
        public View getRealBannerView() {
            return bannerView;
        }

        @Override
        public boolean canRefresh() {
            return true;
        }

        @Override
        public void setSizeChangeListener(OnSizeChangeListener listener) {

        }
    }

    public class PlacementAd implements CachedAd {
        public final String placementId;
        public final boolean rewarded;
        public final AdDisplay display;

        public PlacementAd(String placementId, boolean rewarded) {
            this.placementId = placementId;
            this.rewarded = rewarded;

            // Each PlacementAd owns its own AdDisplay. The listener callbacks and show push their
            // events into it.
            this.display = AdDisplay.newBuilder().build();
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest,
                              MediationResult adResult,
                              DisplayOptions displayOptions) {
            final Activity context = contextOf(UnityAdsAdapter.this).getForegroundActivity();

            // Showing needs both a ready placement and a foreground activity. Otherwise NOT_READY
            // goes to the display, and the same display is still returned, so callers learn the
            // outcome from its streams.
            if (UnityAds.isReady(placementId) && context != null) {
                UnityAds.show(context, placementId);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("UnityAds placement '" + placementId + "' is not ready to be shown");
            }

            return display;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {}
    }

    /**
     * Wraps a display that already exists; show triggers nothing, since banner events are sent by
     * BannerListener.
     */
    public static class StaticCachedAd implements CachedAd {
        public final AdDisplay display;

        public StaticCachedAd(AdDisplay display) {
            this.display = display;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest,
                              MediationResult adResult,
                              DisplayOptions displayOptions) {
            return display;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {}
    }

    /**
     * One instance is created per banner load. Its AdDisplay is shared with the StaticCachedAd it
     * hands to the future.
     */
    public static class BannerListener extends BannerView.Listener {

        public final AdDisplay display = AdDisplay.newBuilder().build();
        public final UnityBannerWrapper bannerWrapper;
        public final SettableFuture<DisplayableFetchResult> resultFuture;

        public BannerListener(UnityBannerWrapper bannerWrapper,
                               SettableFuture<DisplayableFetchResult> resultFuture) {
            this.bannerWrapper = bannerWrapper;
            this.resultFuture = resultFuture;
        }

        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            // The future is set before the display event. Because StaticCachedAd returns this same
            // display, the DisplayResult carrying the wrapper appears on the display that callers
            // get from show.
            resultFuture.set(
                new DisplayableFetchResult(new StaticCachedAd(display))
            );

            display.displayEventStream.sendEvent(new DisplayResult(bannerWrapper));
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            RequestFailure requestFailure;

            // WEBVIEW_ERROR maps to INTERNAL, NATIVE_ERROR to CONFIGURATION_ERROR and NO_FILL to
            // NO_FILL. Any other code becomes UNKNOWN.
            switch (errorInfo.errorCode) {
                case WEBVIEW_ERROR:
                    requestFailure = RequestFailure.INTERNAL;
                    break;
                case NATIVE_ERROR:
                    requestFailure = RequestFailure.CONFIGURATION_ERROR;
                    break;
                case NO_FILL:
                    requestFailure = RequestFailure.NO_FILL;
                    break;
                default:
                    requestFailure = RequestFailure.UNKNOWN;
                    break;
            }

            FetchFailure fetchFailure = new FetchFailure(requestFailure, errorInfo.errorMessage);
            resultFuture.set(new DisplayableFetchResult(fetchFailure));

            // The same failure is also sent on the display as a REQUEST_ERROR, keeping the mapped
            // RequestFailure.
            display.displayEventStream.sendEvent(new DisplayResult(
                    new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, fetchFailure.message, fetchFailure.requestFailure)
            )
            );
        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {
            // Every banner click is forwarded; unlike fullscreen ads, there is no lookup in
            // activeAds.
            display.clickEventStream.sendEvent(true);
        }
    }
}
