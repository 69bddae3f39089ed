/*
 * Connects the Chartboost SDK to the FairBid mediation adapter framework for interstitial and
 * rewarded ads. onInit reads the app id and signature and records which of those two ad types have
 * placements, and onStart starts the SDK and creates the one CallbackDelegate. A fetch builds a
 * cached ad for an ad type and location, stores it in pendingAds under a CacheKey and asks the SDK
 * to cache it, and the delegate's load callbacks find it there to complete its future. Showing
 * moves the ad from pendingAds to shownAds, so the display, click, reward and dismiss callbacks
 * can reach its AdDisplay. Chartboost reports events only by location, so these two maps, keyed by
 * ad type and location, are the shared state that ties each request to its callbacks.
 */
package app.fmp.adapter;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import app.adtype.registry.AdTypeRegistry;
import app.util.AdapterUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartboostAdapter extends NetworkAdapter {

    /**
     * Filled by onInit and returned as-is by getConfiguredAdTypeCapabilities, so callers see this
     * same set rather than a copy.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Stays null until onStart runs, and performNetworkFetch and show hand it to the SDK, so
     * neither may run before onStart.
     */
    public CallbackDelegate chartboostListener;
    public String appId;
    public String appSignature;

    /**
     * Holds one entry per ad type and location; a newer fetch for the same pair replaces the older
     * entry, so load callbacks only resolve the most recent fetch's future.
     */
    public Map<CacheKey, ChartboostCachedAd> pendingAds = new HashMap<>();
    /**
     * Read by the display, click, reward and dismiss callbacks; a later show for the same type and
     * location replaces the earlier entry.
     */
    public Map<CacheKey, ChartboostCachedAd> shownAds = new HashMap<>();

    public ChartboostAdapter() {
        new WeakReference<>(null);
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // A missing value is concatenated as text, so an absent id shows as "App ID: null" instead
        // of failing.
        return Arrays.asList(
                "App ID: " + getConfiguration().getValue("app_id"),
                "Signature: " + getConfiguration().getValue("app_signature")
        );
    }

    @Override
    public void onInit() throws ConfigurationError {
        // Both values are kept for onStart, and a missing one aborts init before any ad type is
        // recorded in configuredAdTypes.
        appId = getConfiguration().getValue("app_id");
        appSignature = getConfiguration().getValue("app_signature");

        if (appId == null || appSignature == null) {
            throw new ConfigurationError("App id or signature not defined.");
        }

        //Get placements for the configured ad types
        final AdTypeRegistry placementIds = getConfiguration().getPlacementIds();

        //Check if there is at least one placement configured
        if(!placementIds.hasAds(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            // Throwing here leaves configuredAdTypes empty.
            throw new ConfigurationError("No placements for Chartboost");
        }

        //Check and store ad types that have configured placements
        if (placementIds.hasAds(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placementIds.hasAds(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public void onStart() {
        // The listener exists from here on but reaches the SDK only through setDelegate in fetch
        // and show.
        chartboostListener = new CallbackDelegate();
        Chartboost.startWithAppId(getContextReference().getApp(), appId, appSignature);
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationHeyZap, "3.3.0");

        final String framework = Framework.framework;
        // The emptiness check also guards against null, because a switch on a null String throws
        // NullPointerException; any framework name not listed below leaves the SDK framework
        // unset.
        if (!TextUtils.isEmpty(framework)) {
            switch (framework) {
                case "unity3d":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, Framework.frameworkVersion);
                    break;
                case "air":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkAir, Framework.frameworkVersion);
                    break;
                case "cordova":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkCordova, Framework.frameworkVersion);
                    break;
            }
        }

        // The SDK log level copies the FairBid logger setting once, at start; changing the logger
        // later does not change it.
        Chartboost.setLoggingLevel(Logger.isEnabled() ? CBLogging.Level.ALL : CBLogging.Level.NONE);

        // Set as soon as the start calls return; the delegate's didInitialize sets the same flag
        // again, so either path marks the adapter started.
        adapterStarted.set(true);
    }

    @Override
    public boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("app_id") && !isConfigEmpty("app_signature");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET");
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        final Constants.AdType adType = fetchOptions.getAdType();
        // The network instance id serves both as the Chartboost location passed to the SDK and as
        // half of the CacheKey.
        final String mLocationId = fetchOptions.getNetworkInstanceId();

        final SettableFuture<DisplayableFetchResult> fetchResult = SettableFuture.create();

        //check location id
        if (TextUtils.isEmpty(mLocationId)) {
            // A null or empty location fails at once with a configuration error, without touching
            // the SDK or pendingAds.
            fetchResult.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No location found.")));
            return fetchResult;
        }

        switch (adType) {
            case BANNER:
                fetchResult.set(new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Chartboost does not support banners")));
                break;
            case INTERSTITIAL:
            case REWARDED:
                // The delegate is reinstalled before each load, so the cache callbacks for this
                // request arrive at this adapter.
                Chartboost.setDelegate(chartboostListener);
                final ChartboostCachedAd cachedAd = createCachedAdForAdType(adType, mLocationId, fetchResult);
                // The entry is stored before loadAd, so a cache callback that arrives during the
                // SDK call still finds the ad; a previous entry for the same key can no longer be
                // reached from load callbacks.
                pendingAds.put(new CacheKey(adType, mLocationId), cachedAd);
                cachedAd.loadAd();
                break;
            case UNKNOWN:
                fetchResult.set(new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Unknown ad type? We shouldn't get here")));
                break;
        }

        // For interstitial and rewarded ads the future is usually still pending here and is
        // completed later by a delegate callback.
        return fetchResult;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        // Maps the consent flag to the SDK: 0 means no behavioral use, 1 means yes, and any other
        // value, for example -1, means unknown.
        switch (gdprConsent){
            case 0:
                Chartboost.setPIDataUseConsent(getContextReference().getApp(),
                                               Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
                break;
            case 1:
                Chartboost.setPIDataUseConsent(getContextReference().getApp(),
                                               Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
                break;
            default:
                Chartboost.setPIDataUseConsent(getContextReference().getApp(),
                                               Chartboost.CBPIDataUseConsent.UNKNOWN);
                break;
        }
    }

    @NonNull
    private ChartboostCachedAd createCachedAdForAdType(Constants.AdType adType,
                                                       String mLocationId,
                                                       SettableFuture<DisplayableFetchResult> fetchResult) {
        ChartboostCachedAd ad = null;

        // performNetworkFetch calls this only for INTERSTITIAL and REWARDED, so it never reaches
        // the default branch.
        switch (adType) {
            case INTERSTITIAL:
                ad = new InterstitialCachedAd(mLocationId, fetchResult);
                break;
            case REWARDED:
                ad = new RewardedCachedAd(mLocationId, fetchResult);
                break;
            case BANNER:
            default:
                Logger.warn("createCachedAdForAdType called with unsupported ad type: " + adType);
                break;
        }
        return ad;
    }

    @StringRes
    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_named_location;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_chartboost;
    }

    @Override
    public Network getNetwork() {
        return Network.CHARTBOOST;
    }

    @Override
    public String getMarketingVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public boolean isOnBoard() {
        // Both named SDK classes must be available at runtime for the adapter to count as on
        // board.
        return AdapterUtils.isClassAvailable("com.chartboost.sdk.Chartboost")
                && AdapterUtils.isClassAvailable("com.chartboost.sdk.Model.CBError");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // A fixed set of what the adapter can serve, whatever the configuration; the configured
        // subset comes from onInit.
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public List<String> getActivities() {
        // The SDK activity that the host app must declare.
        return Collections.singletonList("com.chartboost.sdk.CBImpressionActivity");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * One fetched ad: it holds the location and fetch future of a single request, and its display
     * stays null until show is called, which the load-failure callbacks check.
     */
    public abstract class ChartboostCachedAd implements CachedAd {
        public String location;
        public SettableFuture<DisplayableFetchResult> fetchResult;

        public AdDisplay display;

        public ChartboostCachedAd(String location, SettableFuture<DisplayableFetchResult> fetchResult)
        {
            this.location = location;
            this.fetchResult = fetchResult;
        }

        /**
         * A no-op, so the mediation layer is never told that a Chartboost ad expired.
         */
        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }

        public abstract void loadAd();
        public abstract void showAd();

        @Override
        public AdDisplay show(MediationRequest mediationRequest,
                              MediationResult mediationResult,
                              DisplayOptions displayOptions) {

            // Each show call creates a fresh AdDisplay, so later callbacks for this ad report to
            // the newest one.
            display = new AdDisplay(AdDisplay.newBuilder());
            // The delegate is reinstalled before showing, so the display events for this location
            // reach this adapter.
            Chartboost.setDelegate(chartboostListener);
            // If the ad is not ready, showAd sends NOT_READY on the display before it is returned,
            // so the caller reads it from the stream.
            showAd();

            return display;
        }
    }

    public class InterstitialCachedAd extends ChartboostCachedAd {

        public InterstitialCachedAd(String location, SettableFuture<DisplayableFetchResult> fetchResult) {
            super(location, fetchResult);
        }

        @Override
        public void loadAd() {
            Chartboost.cacheInterstitial(location);
        }

        @Override
        public void showAd() {
            // Showing only goes ahead when the SDK reports a cached interstitial for this
            // location; otherwise the display gets NOT_READY and the ad stays in pendingAds.
            if (Chartboost.hasInterstitial(location)) {
                final CacheKey cacheKey = new CacheKey(Constants.AdType.INTERSTITIAL, location);
                // This ad leaves pendingAds before showing, so a later load callback for this
                // location no longer finds it as pending; a newer fetch's entry stays.
                pendingAds.remove(cacheKey, this);
                Chartboost.showInterstitial(location);
                // Keyed by ad type, so an interstitial and a rewarded ad at the same location
                // never overwrite each other's shown entry.
                shownAds.put(cacheKey, this);
            } else {
                Logger.error("Chartboost Interstitial Ad is not ready");
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }
    }

    public class RewardedCachedAd extends ChartboostCachedAd {

        public RewardedCachedAd(String location, SettableFuture<DisplayableFetchResult> fetchResult) {
            super(location, fetchResult);
        }

        @Override
        public void loadAd() {
            Chartboost.cacheRewardedVideo(location);
        }

        @Override
        public void showAd() {
            if (Chartboost.hasRewardedVideo(location)) {
                final CacheKey cacheKey = new CacheKey(Constants.AdType.REWARDED, location);
                // The two-argument remove drops the entry only while it still maps to this ad,
                // which leaves a newer fetch for the same key in place.
                pendingAds.remove(cacheKey, this);
                Chartboost.showRewardedVideo(location);
                shownAds.put(cacheKey, this);
            } else {
                Logger.warn("Chartboost Rewarded Ad is not ready");
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }
    }

    public class CallbackDelegate extends ChartboostDelegate {

        @Override
        public void didInitialize() {
            // Sets the same started flag as onStart, so the flag is true whichever happens first.
            adapterStarted.set(true);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            // Only pending ads are looked up, so a failure for a location whose ad was already
            // shown, or never fetched, is ignored.
            final ChartboostCachedAd ad = getPendingAd(ChartboostAdapter.this, Constants.AdType.INTERSTITIAL, location);
            if (ad != null) {
                ad.fetchResult.set(new DisplayableFetchResult(
                        new FetchFailure(toRequestFailure(ChartboostAdapter.this, error), error.name())));

                // A pending ad whose show already began, because the SDK had nothing cached, also
                // receives NOT_READY on its display.
                if (ad.display != null) {
                    ad.display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            // Same as the interstitial failure path, but looked up under REWARDED.
            final ChartboostCachedAd ad = getPendingAd(ChartboostAdapter.this, Constants.AdType.REWARDED, location);
            if (ad != null) {
                ad.fetchResult.set(new DisplayableFetchResult(
                        new FetchFailure(toRequestFailure(ChartboostAdapter.this, error), error.name())));

                if (ad.display != null) {
                    ad.display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                }
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            // Returning true in these three hooks lets the SDK request and display ads without any
            // check by the adapter.
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return true;
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            final ChartboostCachedAd ad = getPendingAd(ChartboostAdapter.this, Constants.AdType.INTERSTITIAL, location);
            if (ad != null) {
                // The future completes with the cached ad itself, and the mediation layer later
                // calls show on that object.
                ad.fetchResult.set(new DisplayableFetchResult(ad));
            }
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            final ChartboostCachedAd ad = getPendingAd(ChartboostAdapter.this, Constants.AdType.REWARDED, location);
            if (ad != null) {
                ad.fetchResult.set(new DisplayableFetchResult(ad));
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            // Looked up in shownAds, whose entries are put there by showAd, and show has already
            // set display at that point.
            final ChartboostCachedAd ad = getShownAd(ChartboostAdapter.this, Constants.AdType.INTERSTITIAL, location);
            if (ad != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            final ChartboostCachedAd ad = getShownAd(ChartboostAdapter.this, Constants.AdType.REWARDED, location);
            if (ad != null) {
                ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            final ChartboostCachedAd ad = getShownAd(ChartboostAdapter.this, Constants.AdType.INTERSTITIAL, location);
            if (ad != null) {
                // Each click callback sends one click event; repeated clicks send repeated events.
                ad.display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            final ChartboostCachedAd ad = getShownAd(ChartboostAdapter.this, Constants.AdType.REWARDED, location);
            if (ad != null) {
                ad.display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            final ChartboostCachedAd ad = getShownAd(ChartboostAdapter.this, Constants.AdType.REWARDED, location);
            if (ad != null) {
                // The reward amount from the SDK is not used; only the fact that the video was
                // completed is reported.
                ad.display.rewardListener.set(true);
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            final ChartboostCachedAd ad = getShownAd(ChartboostAdapter.this, Constants.AdType.INTERSTITIAL, location);
            if (ad != null) {
                ad.display.closeListener.set(true);
            }
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            final ChartboostCachedAd ad = getShownAd(ChartboostAdapter.this, Constants.AdType.REWARDED, location);
            if (ad != null) {
                // The reward result is settled before the close is reported, so a rewarded close
                // always carries a reward outcome, which is false if the video was not completed.
                if (!ad.display.rewardListener.state.isDone()) {
                    // no reward result yet, so report that none was earned
                    ad.display.rewardListener.set(false);
                }

                ad.display.closeListener.set(true);
            }
        }
    }

    /**
     * These helpers are static, so the adapter is passed in; because CacheKey is an inner class,
     * the key is built with adapter.new.
     */
    public static ChartboostCachedAd getPendingAd(ChartboostAdapter adapter, Constants.AdType adType, String location) {
        // A fresh key finds the stored entry because CacheKey equality compares only ad type and
        // location.
        final CacheKey cacheKey = adapter.new CacheKey(adType, location);
        return adapter.pendingAds.get(cacheKey);
    }

    public static ChartboostCachedAd getShownAd(ChartboostAdapter adapter, Constants.AdType adType, String location) {
        final CacheKey cacheKey = adapter.new CacheKey(adType, location);
        return adapter.shownAds.get(cacheKey);
    }

    /**
     * Groups SDK impression errors into mediation failures: NO_AD_FOUND becomes NO_FILL,
     * connection problems become NETWORK_ERROR, errors tied to app or session state become
     * CONFIGURATION_ERROR, and any unlisted value becomes UNKNOWN.
     */
    public static RequestFailure toRequestFailure(ChartboostAdapter adapter, CBError.CBImpressionError error) {
        switch (error) {
            case INTERNAL:
                return RequestFailure.INTERNAL;
            case NO_AD_FOUND:
                return RequestFailure.NO_FILL;
            case TOO_MANY_CONNECTIONS:
                return RequestFailure.REMOTE_ERROR;
            case INTERNET_UNAVAILABLE:
            case NETWORK_FAILURE:
                return RequestFailure.NETWORK_ERROR;
            case WRONG_ORIENTATION:
            case SESSION_NOT_STARTED:
            case NO_HOST_ACTIVITY:
            case IMPRESSION_ALREADY_VISIBLE:
            case FIRST_SESSION_INTERSTITIALS_DISABLED:
            case USER_CANCELLATION:
                return RequestFailure.CONFIGURATION_ERROR;
            default:
                return RequestFailure.UNKNOWN;
        }
    }

    /**
     * The map key for pendingAds and shownAds; because it is an inner class, each instance carries
     * a reference to its adapter, but equality ignores that reference.
     */
    public class CacheKey {

        public Constants.AdType adType;
        public String location;

        public CacheKey(Constants.AdType adType, String location) {
            this.adType = adType;
            this.location = location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass comparison rejects subclasses as well as other types, which keeps
            // equals symmetric.
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (adType != cacheKey.adType) return false;
            // A null location matches only another null location.
            return location != null ? location.equals(cacheKey.location) : cacheKey.location == null;
        }

        @Override
        public int hashCode() {
            // Combines the two fields in the same null-tolerant way as equals, so equal keys hash
            // the same; a null type contributes 0.
            int result = adType != null ? adType.hashCode() : 0;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AdTypeToLocation{" +
                    "adType=" + adType +
                    ", location='" + location + '\'' +
                    '}';
        }
    }
}
