/*
 * Connects the mediation framework's NetworkAdapter contract to IronSource's demand-only
 * interstitial and rewarded-video API. onInit checks the app key and placements and records which
 * ad types are configured. onStart then initializes the SDK on the UI thread and installs the two
 * listeners. performNetworkFetch creates a fetch object per instance id, stores it in
 * interstitialFetches or rewardedFetches, and returns its future. The listeners later find that
 * same object by instance id to complete the future or push display, click, close and reward
 * events into its AdDisplay, with SDK error codes turned into RequestFailure values by
 * toRequestFailure.
 */
package app.fmp.adapter;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.sdk.utils.SDKUtils;

import app.adtype.registry.AdTypeRegistry;
import app.util.AdapterUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceAdapter extends NetworkAdapter {

    /**
     * Starts empty and is filled only by onInit. getConfiguredAdTypeCapabilities returns this same
     * set, so callers see its contents only after onInit has run.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Null until the first setGdprConsent call. After that it holds the result of the reflective
     * probe, so the lookup runs only once.
     */
    public AtomicBoolean consentSupported;
    /**
     * Keyed by instance id. In the shown code entries are only added or replaced, never removed,
     * and listener callbacks for an id that is not in the map are dropped.
     */
    public Map<String, InterstitialFetch> interstitialFetches=new HashMap<>();
    /**
     * Rewarded entries are removed only on load failure. A kept entry lets a later fetch for the
     * same id reuse it while the video is still available.
     */
    public Map<String, RewardedFetch> rewardedFetches=new HashMap<>();

    @Override
    public Network getNetwork() {
        return Network.IRONSOURCE;
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as available when the "app_id" value is non-empty, which is the same
        // key onInit requires.
        return !isConfigEmpty("app_id");
    }

    @Override
    public boolean isOnBoard() {
        // The SDK is detected by looking up its class by name rather than by referencing the class
        // directly.
        return AdapterUtils.isClassAvailable("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    public boolean isAdapterStartAsync() {
        // Returning true matches onStart, which hands initialization to the UI thread and sets
        // adapterStarted from there rather than before returning.
        return true;
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.ironsource.sdk.controller.ControllerActivity",
                "com.ironsource.sdk.controller.InterstitialActivity",
                "com.ironsource.sdk.controller.OpenUrlActivity"
        );
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE"
        );
    }

    @Override
    public boolean onBackPressed() {
        // Ignored
        return false;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_instance_id;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_ironsource;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Only these two types are handled; performNetworkFetch answers any other type with an
        // INTERNAL failure.
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // A missing or empty app key stops initialization before placements are examined.
        String appKey = getConfiguration().getValue("app_id");
        if(TextUtils.isEmpty(appKey)) {
            throw new ConfigurationError("No App Key for Iron Source");
        }

        AdTypeRegistry placements = getConfiguration().getPlacementIds();
        // Initialization fails when the placement registry, as judged by hasAds, has no ads for
        // the rewarded/interstitial pair.
        if(!placements.hasAds(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for IronSource");
        }

        // Each type is added on its own, so a configuration with only interstitial placements
        // yields just {INTERSTITIAL}.
        if(placements.hasAds(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if(placements.hasAds(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }

    }

    @Override
    public void setGdprConsent(int value) {
        // The requested value is logged together with the SDK version before any consent handling.
        String consentMessage = String.format(Locale.ENGLISH, "IronSource SDK v%s called with gdprConsent = %s", SDKUtils.getSDKVersion(), value);
        Logger.debug(consentMessage);

        if (this.consentSupported == null) {
            this.consentSupported = new AtomicBoolean(false);
            try {
                // older IronSource SDK versions lack setConsent, so probe for it by reflection
                IronSource.class.getMethod("setConsent", boolean.class);
                consentSupported.set(true);
            } catch (NoSuchMethodException ignored) {
            }
        }

        if (consentSupported.get()) {
            // Only 0 and 1 reach the SDK: 0 sets consent false and 1 sets it true. Any other
            // value, for example -1, leaves SDK consent untouched.
            switch (value) {
                case 0:
                    IronSource.setConsent(false);
                    break;
                case 1:
                    IronSource.setConsent(true);
            }
        } else {
            // When the probe failed, the call only logs and the consent value is not applied.
            String logMessage = String.format(
                    Locale.ENGLISH,
                    "This version of IronSource SDK - v%s - is not supporting GDPR yet.\nPlease update to 6.7.9 or higher",
                    SDKUtils.getSDKVersion());
            Logger.debug(logMessage);
        }
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {

        final String instanceId = fetchOptions.getNetworkInstanceId();
        // A null or empty instance id returns an already completed future carrying
        // CONFIGURATION_ERROR, and nothing is stored in the maps.
        if (TextUtils.isEmpty(instanceId)) {
            SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
            DisplayableFetchResult result = new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No instance found."));
            future.set(result);
            return future;
        }

        switch (fetchOptions.getAdType()) {
            case INTERSTITIAL:
                final InterstitialFetch interstitialFetch = new InterstitialFetch(instanceId);

                // Readiness is checked first. If the interstitial is ready, the future is
                // completed at once with the fetch itself as the cached ad. Otherwise a load is
                // started and the future waits for InterstitialListener.
                boolean interstitialReady = IronSource.isISDemandOnlyInterstitialReady(instanceId);

                // Replaces any earlier fetch for the same id, so later callbacks for that id reach
                // this new object and its display.
                interstitialFetches.put(instanceId, interstitialFetch);

                if(interstitialReady) {
                    interstitialFetch.future.set(new DisplayableFetchResult(interstitialFetch));
                } else {
                    IronSource.loadISDemandOnlyInterstitial(interstitialFetch.instanceId);
                }
                return interstitialFetch.future;
            case REWARDED:
                // Reuse path: an existing entry whose video is still available is returned in a
                // fresh completed future. The same RewardedFetch, with its display and reward
                // flag, is kept instead of loading again.
                if (rewardedFetches.containsKey(instanceId) && IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                    SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
                    DisplayableFetchResult result = new DisplayableFetchResult(rewardedFetches.get(instanceId));
                    future.set(result);
                    return future;
                }

                final RewardedFetch rewardedFetch = new RewardedFetch(instanceId);
                // The entry is stored before the load call so that the SDK's load callbacks can
                // find it by instance id.
                rewardedFetches.put(instanceId, rewardedFetch);
                IronSource.loadISDemandOnlyRewardedVideo(instanceId);
                return rewardedFetch.future;

            default:
                // Any ad type other than the two handled above gets an immediately completed
                // INTERNAL failure.
                SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
                DisplayableFetchResult result = new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type"));
                future.set(result);
                return future;
        }
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // Reports the raw configured app key as the only credential line.
        return Collections.singletonList("App Key: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public String getMarketingVersion() {
        return SDKUtils.getSDKVersion();
    }

    @Override
    public void onStart() {
        // The SDK calls below need the foreground activity and are run as a task on the UI-thread
        // executor.
        uiThreadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Activity activity = getContextReference().getForegroundActivity();
                // With no foreground activity, the start is marked failed and neither
                // initialization nor listener registration happens, so no SDK callbacks reach the
                // fetch maps.
                if (activity == null) {
                    adapterStarted.set(false);
                    return;
                }

                String appKey = getConfiguration().getValue("app_id");
                IronSource.onResume(activity);
                IronSource.setMediationType("heyzap");

                // One call enables both the rewarded-video and interstitial demand-only units,
                // using the app key read again from configuration.
                IronSource.initISDemandOnly(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);

                // The listeners are inner classes, so they read and write this adapter's fetch
                // maps directly.
                IronSource.setISDemandOnlyInterstitialListener(new InterstitialListener());
                IronSource.setISDemandOnlyRewardedVideoListener(new RewardedListener());

                adapterStarted.set(true);
            }
        });
    }

    /**
     * Holds per-instance-id state shared with the listeners: the future the fetch caller waits on
     * and the AdDisplay for the current show. setExpiryListener does nothing, so no expiry is ever
     * reported for these ads.
     */
    public abstract  class DemandOnlyFetch implements CachedAd {

        public final String instanceId;
        /**
         * Not final, because RewardedFetch.show can replace it on the entry stored in
         * rewardedFetches.
         */
        public SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        public AdDisplay display = AdDisplay.newBuilder().build();

        public DemandOnlyFetch(String instanceId) {
            this.instanceId = instanceId;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }

    }

    public class InterstitialFetch extends DemandOnlyFetch {

        public InterstitialFetch(String instanceId) {
            super(instanceId);
        }

        @Override
        public AdDisplay show(MediationRequest request, MediationResult mediationResult, DisplayOptions displayOptions) {
            // A new AdDisplay is built on each show so events from an earlier show do not reach
            // this one. Listener events land here only while this object is still the map's entry
            // for the id.
            display = AdDisplay.newBuilder().build();
            boolean interstitialReady = IronSource.isISDemandOnlyInterstitialReady(instanceId);

            if (!interstitialReady) {
                // When not ready, NOT_READY is sent at once and the SDK show call is skipped.
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                IronSource.showISDemandOnlyInterstitial(instanceId);
            }

            return display;
        }

    }

    public class RewardedFetch extends DemandOnlyFetch {
        /**
         * Set to true by onRewardedVideoAdRewarded during a show, then read and reset to false by
         * onRewardedVideoAdClosed.
         */
        public boolean rewarded = false;

        public RewardedFetch(String instanceId) {
            super(instanceId);
        }


        @Override
        public AdDisplay show(MediationRequest request, MediationResult mediationResult, DisplayOptions displayOptions) {
            display = AdDisplay.newBuilder().build();
            boolean rewardedReady = IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId);

            if (!rewardedReady) {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                if(rewardedFetches.containsKey(instanceId)) {
                    // Gives the stored fetch for this id a new, uncompleted future before showing,
                    // so later load callbacks for the id complete that new future rather than the
                    // one returned earlier.
                    rewardedFetches.get(instanceId).future = SettableFuture.create();
                }
                IronSource.showISDemandOnlyRewardedVideo(instanceId);
            }

            return display;
        }

        /**
         * Stores the flag on the given instance and returns the value passed in. Callers pass the
         * fetch explicitly, as in fetch.setRewarded(fetch, true).
         */
        public static boolean setRewarded(RewardedFetch instance, boolean rewarded) {
            instance.rewarded = rewarded;
            return rewarded;
        }

    }

    /**
     * Maps SDK error codes to request failures. For example, 509 gives NO_FILL and 508 gives
     * BAD_CREDENTIALS. 510 is listed explicitly but yields UNKNOWN, the same as any unlisted code
     * such as 999.
     */
    public static RequestFailure toRequestFailure(IronSourceAdapter iron, IronSourceError er) {
        switch (er.getErrorCode()) {
            case 501:
            case 502:
            case 505:
            case 524:
            case 526:
            case 527:
                return RequestFailure.CONFIGURATION_ERROR;
            case 508:
                return RequestFailure.BAD_CREDENTIALS;
            case 509:
                return RequestFailure.NO_FILL;
            case 510:
                return RequestFailure.UNKNOWN;
            case 520:
                return RequestFailure.NETWORK_ERROR;
            default:
                return RequestFailure.UNKNOWN;
        }
    }


    /**
     * Every callback first checks that the id is in interstitialFetches, so events for ids this
     * adapter never fetched are ignored.
     */
    public class InterstitialListener implements ISDemandOnlyInterstitialListener {
        @Override
        public void onInterstitialAdReady(String instanceId) {
            if(interstitialFetches.containsKey(instanceId)) {
                DemandOnlyFetch cachedAd=interstitialFetches.get(instanceId);
                cachedAd.future.set(new DisplayableFetchResult(cachedAd));
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, IronSourceError er) {
            if(interstitialFetches.containsKey(instanceId)) {
                InterstitialFetch fetch = interstitialFetches.get(instanceId);
                FetchFailure failure = new FetchFailure(toRequestFailure(IronSourceAdapter.this, er), er.getErrorMessage());
                // The failure carries the mapped RequestFailure and the SDK message, and the map
                // entry is kept.
                fetch.future.set(new DisplayableFetchResult(failure));
            }
        }

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            if(interstitialFetches.containsKey(instanceId)) {
                // Signals close on the display of the fetch currently stored for the id.
                interstitialFetches.get(instanceId).display.closeListener.set(true);
            }
        }

        @Override
        public void onInterstitialAdOpened(String instanceId) {
            if(interstitialFetches.containsKey(instanceId)) {
                interstitialFetches.get(instanceId).display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void onInterstitialAdShowFailed(String instanceId, IronSourceError er) {
            if(interstitialFetches.containsKey(instanceId)) {
                DemandOnlyFetch fetch = interstitialFetches.get(instanceId);
                // Show failures are all reported as INTERNAL_ERROR with the SDK message and no
                // cause.
                DisplayResult result = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, er.getErrorMessage(), null));
                fetch.display.displayEventStream.sendEvent(result);
            }
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            if(interstitialFetches.containsKey(instanceId)) {
                interstitialFetches.get(instanceId).display.clickEventStream.sendEvent(true);
            }
        }
    }

   /**
    * Routes rewarded-video SDK events to the RewardedFetch stored for each instance id, ignoring
    * ids with no entry.
    */
   public class RewardedListener implements ISDemandOnlyRewardedVideoListener {

        @Override
        public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError er) {
            RewardedFetch fetch = rewardedFetches.get(instanceId);
            if(fetch!=null){
                FetchFailure failure = new FetchFailure(toRequestFailure(IronSourceAdapter.this, er), er.getErrorMessage());
                fetch.future.set(new DisplayableFetchResult(failure));
                // Removing the entry means the next fetch for this id skips the reuse path and
                // creates and loads a new RewardedFetch.
                rewardedFetches.remove(instanceId);
            }
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(String instanceId) {
            DemandOnlyFetch fetch = rewardedFetches.get(instanceId);
            if(fetch!=null){
                // Completes the stored fetch's current future, which may be the replacement
                // created in RewardedFetch.show.
                fetch.future.set(new DisplayableFetchResult(fetch));
            }
        }

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            if (rewardedFetches.containsKey(instanceId)) {
                rewardedFetches.get(instanceId).display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            if (rewardedFetches.containsKey(instanceId)) {
                RewardedFetch fetch = rewardedFetches.get(instanceId);
                // The reward outcome is reported on close, using the flag set during this show; a
                // video closed without a reward callback reports false.
                if(fetch.rewarded) {
                    fetch.display.rewardListener.set(true);
                } else {
                    fetch.display.rewardListener.set(false);
                }
                // The flag is cleared before the close signal, so the next show of the same fetch
                // starts unrewarded.
                fetch.setRewarded(fetch, false);
                fetch.display.closeListener.set(true);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError er) {
            if (rewardedFetches.containsKey(instanceId)) {
                DemandOnlyFetch fetch = rewardedFetches.get(instanceId);
                DisplayResult result = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, er.getErrorMessage(), null));
                fetch.display.displayEventStream.sendEvent(result);
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
           if(rewardedFetches.containsKey(instanceId)) {
               rewardedFetches.get(instanceId).display.clickEventStream.sendEvent(true);
           }
        }

        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            if(rewardedFetches.containsKey(instanceId)) {
                RewardedFetch fetch = rewardedFetches.get(instanceId);
                // Only records the reward; it is passed on to the display when the ad closes.
                fetch.setRewarded(fetch,true);
            }
        }
    }
}
