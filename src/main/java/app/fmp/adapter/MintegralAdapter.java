/*
 * Connects the Mintegral SDK to the FairBid mediation framework as a programmatic adapter for
 * interstitial and rewarded video. onInit reads the app ID, app key and placement IDs from the
 * configuration and records which ad types have placements. onStart then initialises the SDK with
 * those credentials and reads the buyer UID used for programmatic session info.
 * performNetworkFetch builds one Mintegral handler per fetch: a bid handler loaded from PMN
 * markup, or a plain handler. It also attaches a listener that owns a FetchState. That listener
 * completes the fetch with a cached ad, then feeds display, click, close and reward events into
 * the same FetchState that the cached ad hands to AdDisplay on show.
 */
package app.fmp.adapter;

import android.Manifest;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.ChannelManager;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBidRewardVideoHandler;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import app.adtype.registry.AdTypeRegistry;
import app.concurrent.FutureTimeouts;
import app.util.AdapterUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class MintegralAdapter extends ProgrammaticNetworkAdapter {
    /**
     * The full set this adapter can serve, returned by getAllAdTypeCapabilities whatever the
     * configuration; configuredAdTypes is the subset that actually has placements.
     */
    public static final EnumSet<AdType> supportedAdTypes =
            EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED);

    /**
     * Null until onInit reads app_id; onInit throws rather than leave it empty, so after a
     * successful onInit it is non-empty.
     */
    @Nullable
    public String appId = null;

    /**
     * Read from app_key in onInit under the same rule as appId; onStart passes both to the SDK
     * configuration map.
     */
    @Nullable
    public String appKey = null;

    /**
     * Set only in onStart from BidManager; while it is null or empty getProgrammaticSessionInfo
     * returns null, so no programmatic session is offered before the SDK has started.
     */
    @Nullable
    public String buyerUid = null;

    /**
     * Starts empty and is filled by onInit with INTERSTITIAL, REWARDED or both, depending on which
     * have placements; getConfiguredAdTypeCapabilities returns this same instance.
     */
    public final EnumSet<AdType> configuredAdTypes = EnumSet.noneOf(AdType.class);

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        // Null credentials appear as the text "null" through string concatenation, e.g. "App ID:
        // null" before onInit has run.
        return Arrays.asList("App ID: " + appId, "App Key: " + appKey);
    }

    @Override
    public boolean areCredentialsAvailable() {
        // TextUtils.isEmpty treats null and "" alike, so both fields must be set and non-empty for
        // this to return true.
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    @Override
    public Network getNetwork() {
        return Network.MINTEGRAL;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_mintegral;
    }

    @StringRes
    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public String getMarketingVersion() {
        // Reads the SDK_VERSION constant by class name through AdapterUtils, with "0" passed as
        // the default argument.
        return AdapterUtils.getBuildConstant("com.mintegral.msdk.out.MTGConfiguration", "SDK_VERSION", "0");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.mintegral.msdk.activity.MTGCommonActivity",
                "com.mintegral.msdk.reward.player.MTGRewardVideoActivity");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Override
    public EnumSet<AdType> getAllAdTypeCapabilities() {
        return supportedAdTypes;
    }

    @Override
    public EnumSet<AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public boolean isOnBoard() {
        // Reports the SDK as present when its common activity class can be found by name.
        return AdapterUtils.isClassAvailable("com.mintegral.msdk.activity.MTGCommonActivity");
    }

    /**
     * Must run before onStart, which reads appId and appKey. Each failed check throws
     * ConfigurationError at that point, so a missing app key leaves appId already set but
     * configuredAdTypes still empty.
     */
    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        //parsing the configuration
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId)) {
            throw new NetworkAdapter.ConfigurationError("No App ID for Mintegral");
        }

        appKey = getConfiguration().getValue("app_key");
        if (TextUtils.isEmpty(appKey)) {
            throw new NetworkAdapter.ConfigurationError("No App key for Mintegral");
        }

        AdTypeRegistry placementIds = getConfiguration().getPlacementIds();
        // Throws when the registry reports no ads for the two types checked together; the separate
        // checks below then decide which types enter configuredAdTypes.
        if (!placementIds.hasAds(AdType.REWARDED, AdType.INTERSTITIAL)) {
            throw new NetworkAdapter.ConfigurationError("No placements for Mintegral");
        }

        if (placementIds.hasAds(AdType.INTERSTITIAL)) {
            configuredAdTypes.add(AdType.INTERSTITIAL);
        }

        if (placementIds.hasAds(AdType.REWARDED)) {
            configuredAdTypes.add(AdType.REWARDED);
        }
    }

    /**
     * Builds the SDK configuration map from appId and appKey, sets a fixed channel value, then
     * initialises the SDK with the application object. Afterwards it reads buyerUid from
     * BidManager for the same application; getProgrammaticSessionInfo depends on that last step.
     */
    @Override
    public void onStart() {
        //init the SDK
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, String> configurationMap = sdk.getMTGConfigurationMap(appId, appKey);
        ChannelManager.setChannel("Y+H6DFttYrPQYcI2+F2F+F5/Hv==");
        sdk.init(configurationMap, getContextReference().getApp());

        //get the buyer UID
        buyerUid = BidManager.getBuyerUid(getContextReference().getApp());
    }

    @Nullable
    @Override
    public ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel) {
        // Returns null when the model has no placement or onStart has not produced a buyer UID;
        // otherwise the session carries appId and that UID, e.g. appId "123" and UID "abc" give
        // ProgrammaticSessionInfo("123", "abc").
        if (TextUtils.isEmpty(networkModel.getPlacementId()) || TextUtils.isEmpty(buyerUid)) {
            return null;
        }

        return new ProgrammaticSessionInfo(appId, buyerUid);
    }

    /**
     * Returns at once with a future that completes later. For an empty instance ID it fails
     * immediately with CONFIGURATION_ERROR. Otherwise a task on uiThreadExecutorService creates
     * the handler, its listener and its FetchState, then starts the load. The listener sets the
     * FetchState's resultFuture, which FutureTimeouts.forward links to the returned future using
     * executorService.
     */
    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        AdType adType = fetchOptions.getAdType();

        // Passed to every handler constructor below, so each fetch targets the network instance
        // chosen by the mediation request.
        final String instanceId = fetchOptions.getNetworkInstanceId();

        if (TextUtils.isEmpty(instanceId)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
        } else {
            switch (adType) {
                case REWARDED: {
                    uiThreadExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            RewardVideoHandlers rewardVideoHandlers;
                            PMNAd pmnAd = fetchOptions.getPMNAd();
                            // A PMN ad means a programmatic bid: the bid handler is built and
                            // loaded from the ad's markup, and the plain slot in
                            // RewardVideoHandlers stays null. RewardedCachedAd picks its handler
                            // by the same pmnAd test, so it uses the slot filled here.
                            if (pmnAd != null) {
                                MTGBidRewardVideoHandler bidRewardVideoHandler = new MTGBidRewardVideoHandler(getContextReference().getApp(), instanceId);
                                rewardVideoHandlers = new RewardVideoHandlers(null, bidRewardVideoHandler);
                                // The listener is set before loadFromBid so the load's outcome
                                // reaches this listener and therefore resultFuture.
                                bidRewardVideoHandler.setRewardVideoListener(new RewardVideoAdListener(rewardVideoHandlers, pmnAd));
                                bidRewardVideoHandler.loadFromBid(pmnAd.getMarkup());
                            } else {
                                // Without a PMN ad the plain handler is created and loaded by
                                // itself, and the bid slot stays null.
                                MTGRewardVideoHandler rewardVideoHandler =
                                        new MTGRewardVideoHandler(getContextReference().getApp(), instanceId);
                                rewardVideoHandlers = new RewardVideoHandlers(rewardVideoHandler, null);
                                rewardVideoHandler.setRewardVideoListener(new RewardVideoAdListener(rewardVideoHandlers, pmnAd));
                                rewardVideoHandler.load();
                            }
                            // Runs after the load has been started, linking this fetch's
                            // resultFuture to the future already returned to the caller.
                            FutureTimeouts.forward(rewardVideoHandlers.resultFuture, future, executorService);
                        }
                    });
                }
                break;
                // Mirrors the rewarded branch with interstitial video handlers,
                // InterstitialHandlers and InterstitialVideoAdListener.
                case INTERSTITIAL:
                    uiThreadExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            InterstitialHandlers interstitialHandlers;
                            PMNAd pmnAd = fetchOptions.getPMNAd();
                            if (pmnAd != null) {
                                MTGBidInterstitialVideoHandler bidInterstitialVideoHandler =
                                        new MTGBidInterstitialVideoHandler(getContextReference().getApp(), instanceId);
                                interstitialHandlers = new InterstitialHandlers(null, bidInterstitialVideoHandler);
                                bidInterstitialVideoHandler.setInterstitialVideoListener(new InterstitialVideoAdListener(interstitialHandlers, pmnAd));
                                bidInterstitialVideoHandler.loadFromBid(pmnAd.getMarkup());
                            } else {
                                MTGInterstitialVideoHandler interstitialVideoHandler =
                                        new MTGInterstitialVideoHandler(getContextReference().getApp(), instanceId);
                                interstitialHandlers = new InterstitialHandlers(interstitialVideoHandler, null);
                                interstitialVideoHandler.setInterstitialVideoListener(new InterstitialVideoAdListener(interstitialHandlers, pmnAd));
                                interstitialVideoHandler.load();
                            }
                            FutureTimeouts.forward(interstitialHandlers.resultFuture, future, executorService);
                        }
                    });
                    break;
            }
        }
        return future;
    }

    /**
     * Only 0 and 1 are passed on to the SDK, each as the same value; any other value makes no SDK
     * call.
     */
    @Override
    public void setGdprConsent(int i) {
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        switch (i) {
            case 0:
                sdk.setConsentStatus(getContextReference().getApp(), 0);
                break;
            case 1:
                sdk.setConsentStatus(getContextReference().getApp(), 1);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public EnumSet<AdType> getAllProgrammaticAdTypeCapabilities() {
        // Builds a new set on each call, holding the same two types as supportedAdTypes.
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED);
    }

    /**
     * Per-fetch channel between listener and cached ad. The listener completes resultFuture on
     * load and later writes display, click, close and reward events. CachedAdBase.show hands the
     * other four members to AdDisplay. performNetworkFetch gives each instance to one handler and
     * one listener.
     */
    public class FetchState {
        public final SettableFuture<DisplayableFetchResult> resultFuture = SettableFuture.create();
        public final EventStream<DisplayResult> displayStream = EventStream.create();
        /**
         * Set to true by the onAdClose callback of both listeners.
         */
        public final SettableFuture<Boolean> closeFuture = SettableFuture.create();
        public final EventStream<Boolean> clickStream = EventStream.create();
        /**
         * Written only by the rewarded listener: true on video completion, or false on a close
         * without a complete view; the interstitial listener never sets it.
         */
        public final SettableFuture<Boolean> rewardFuture = SettableFuture.create();
    }

    /**
     * performNetworkFetch fills exactly one of the two handlers, chosen by whether the fetch had a
     * PMN ad.
     */
    public class RewardVideoHandlers extends FetchState {
        public final MTGRewardVideoHandler rewardHandler;
        public final MTGBidRewardVideoHandler bidRewardHandler;

        public RewardVideoHandlers(MTGRewardVideoHandler rewardHandler, MTGBidRewardVideoHandler bidRewardHandler) {
            this.rewardHandler = rewardHandler;
            this.bidRewardHandler = bidRewardHandler;
        }
    }

    /**
     * Same one-of-two rule as RewardVideoHandlers, for interstitial video handlers.
     */
    public class InterstitialHandlers extends FetchState {
        public final MTGInterstitialVideoHandler interstitialHandler;
        public final MTGBidInterstitialVideoHandler bidInterstitialHandler;

        public InterstitialHandlers(MTGInterstitialVideoHandler interstitialHandler, MTGBidInterstitialVideoHandler bidInterstitialHandler) {
            this.interstitialHandler = interstitialHandler;
            this.bidInterstitialHandler = bidInterstitialHandler;
        }
    }

    /**
     * Shared show logic for both cached ad kinds; subclasses supply the readiness check and the
     * actual SDK show call on their own handlers.
     */
    public abstract class CachedAdBase implements CachedAd {
        public final FetchState fetchState;
        public final PMNAd pmnAd;

        public CachedAdBase(FetchState fetchState, PMNAd pmnAd) {
            this.fetchState = fetchState;
            this.pmnAd = pmnAd;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            AdDisplay adDisplay;
            // When ready, the AdDisplay is wired to this fetch's streams and futures before
            // showAd, so events the listener sends during or after showing reach the returned
            // display. When not ready, a fresh AdDisplay unconnected to the fetch state gets
            // NOT_READY and no SDK call is made.
            if (isReady()) {
                AdDisplay.Builder builder = AdDisplay.newBuilder();
                builder.displayEventStream = fetchState.displayStream;
                builder.clickEventStream = fetchState.clickStream;
                builder.closeListener = fetchState.closeFuture;
                builder.rewardListener = fetchState.rewardFuture;
                adDisplay = new AdDisplay(builder);
                showAd();
            } else {
                adDisplay = new AdDisplay(AdDisplay.newBuilder());
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }

            return adDisplay;
        }

        /**
         * Expiry is not reported; the given listener is dropped.
         */
        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        public abstract boolean isReady();

        public abstract void showAd();
    }

    public class RewardedCachedAd extends CachedAdBase {

        /**
         * Hides the base field with the narrower type so the handler fields are reachable; the
         * constructor stores the same object in both fields.
         */
        public final RewardVideoHandlers fetchState;

        public RewardedCachedAd(RewardVideoHandlers fetchState, PMNAd pmnAd) {
            super(fetchState, pmnAd);
            this.fetchState = fetchState;
        }

        @Override
        public boolean isReady() {
            // pmnAd decides which slot performNetworkFetch filled; the null check makes an empty
            // slot report not ready instead of throwing.
            if (pmnAd != null) {
                return fetchState.bidRewardHandler != null && fetchState.bidRewardHandler.isBidReady();
            } else {
                return fetchState.rewardHandler != null && fetchState.rewardHandler.isReady();
            }
        }

        @Override
        public void showAd() {
            Logger.debug("MintegralCachedRewardedVideoAd - show");
            // show calls this only after isReady returned true, so the handler picked by the same
            // pmnAd test is non-null here; an empty string is passed to both show calls.
            if (pmnAd != null) {
                fetchState.bidRewardHandler.showFromBid("");
            } else {
                fetchState.rewardHandler.show("");
            }
        }
    }

    public class InterstitialCachedAd extends CachedAdBase {

        public final InterstitialHandlers fetchState;

        public InterstitialCachedAd(InterstitialHandlers fetchState, PMNAd pmnAd) {
            super(fetchState, pmnAd);
            this.fetchState = fetchState;
        }

        @Override
        public boolean isReady() {
            if (pmnAd != null) {
                return fetchState.bidInterstitialHandler != null && fetchState.bidInterstitialHandler.isBidReady();
            } else {
                return fetchState.interstitialHandler != null && fetchState.interstitialHandler.isReady();
            }
        }

        @Override
        public void showAd() {
            Logger.debug("MintegralCachedInterstitialVideoAd - show()");
            // Same selection as isReady; the interstitial show calls take no arguments.
            if (pmnAd != null) {
                fetchState.bidInterstitialHandler.showFromBid();
            } else {
                fetchState.interstitialHandler.show();
            }
        }
    }

    /**
     * Turns rewarded SDK callbacks into FetchState updates: the two video load callbacks complete
     * the fetch, and the others feed the AdDisplay channels.
     */
    public class RewardVideoAdListener implements RewardVideoListener {
        public final RewardVideoHandlers fetchState;
        public final PMNAd pmnAd;

        public RewardVideoAdListener(RewardVideoHandlers fetchState, PMNAd pmnAd) {
            this.fetchState = fetchState;
            this.pmnAd = pmnAd;
        }

        /**
         * Ignored; the fetch is completed by onVideoLoadSuccess or onVideoLoadFail instead.
         */
        @Override
        public void onLoadSuccess(String placementId) {
        }

        /**
         * Wraps a RewardedCachedAd built on this same FetchState, so the cached ad later shows
         * through the handler this listener is attached to.
         */
        @Override
        public void onVideoLoadSuccess(String s) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            fetchState.resultFuture.set(new DisplayableFetchResult(new RewardedCachedAd(fetchState, pmnAd)));
        }

        /**
         * Keeps the raw error text as the message and maps it to a RequestFailure, e.g. a text
         * ending in "errorMsg is EXCEPTION_RETURN_EMPTY" becomes NO_FILL.
         */
        @Override
        public void onVideoLoadFail(String error) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + error);
            fetchState.resultFuture.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(error), error)));
        }

        /**
         * Sends SUCCESS on the display stream that show wired into the AdDisplay.
         */
        @Override
        public void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            fetchState.displayStream.sendEvent(DisplayResult.SUCCESS);
        }

        /**
         * Show failures go to the display stream as INTERNAL_ERROR with RequestFailure.UNKNOWN,
         * keeping the SDK text as the message.
         */
        @Override
        public void onShowFail(String error) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + error);
            fetchState.displayStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error, RequestFailure.UNKNOWN)));
        }

        /**
         * b is the complete-view flag: without a complete view the reward is set to false before
         * close is signalled; with one, the reward is left to onVideoComplete.
         */
        @Override
        public void onAdClose(boolean b, String s, float v) {
            Logger.debug("MintegralAdapter: onAdClose called. isCompleteView = " + b);
            if (!b) {
                fetchState.rewardFuture.set(false);
            }
            fetchState.closeFuture.set(true);
        }

        /**
         * Each click adds one true event to the click stream.
         */
        @Override
        public void onVideoAdClicked(String s) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called.");
            fetchState.clickStream.sendEvent(true);
        }

        /**
         * Marks the reward as earned; together with onAdClose this decides rewardFuture.
         */
        @Override
        public void onVideoComplete(String s) {
            fetchState.rewardFuture.set(true);
        }

        @Override
        public void onEndcardShow(String s) {
        }
    }

    /**
     * Interstitial counterpart of RewardVideoAdListener: it completes the fetch and feeds display,
     * click and close, but ignores the completion, end card and IV reward callbacks and never
     * touches rewardFuture.
     */
    public class InterstitialVideoAdListener implements InterstitialVideoListener {

        public final InterstitialHandlers fetchState;
        public final PMNAd pmnAd;

        public InterstitialVideoAdListener(InterstitialHandlers fetchState, PMNAd pmnAd) {
            this.fetchState = fetchState;
            this.pmnAd = pmnAd;
        }

        @Override
        public void onLoadSuccess(String s) {

        }

        /**
         * Wraps an InterstitialCachedAd on this same FetchState, completing the fetch
         * successfully.
         */
        @Override
        public void onVideoLoadSuccess(String placementId) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            fetchState.resultFuture.set(new DisplayableFetchResult(new InterstitialCachedAd(fetchState, pmnAd)));
        }

        /**
         * Uses the same error mapping as the rewarded listener, through toRequestFailure.
         */
        @Override
        public void onVideoLoadFail(String error) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + error);
            fetchState.resultFuture.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(error), error)));
        }

        @Override
        public void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            fetchState.displayStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onShowFail(String error) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + error);
            fetchState.displayStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error, RequestFailure.UNKNOWN)));
        }

        /**
         * The boolean argument is not read; every close sets closeFuture to true.
         */
        @Override
        public void onAdClose(boolean placementId) {
            Logger.debug("MintegralAdapter: onAdClose called. PMN = " + pmnAd);
            fetchState.closeFuture.set(true);
        }

        @Override
        public void onVideoAdClicked(String placementId) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called. PMN = " + pmnAd);
            fetchState.clickStream.sendEvent(true);
        }

        @Override
        public void onVideoComplete(String s) {

        }

        @Override
        public void onEndcardShow(String s) {

        }

        @Override
        public void onAdCloseWithIVReward(boolean b, int i) {
        }
    }

    /**
     * Maps an SDK load error text to a RequestFailure by its trailing code; null or empty text
     * gives UNKNOWN.
     */
    @SuppressWarnings("deprecation")
    public static RequestFailure toRequestFailure(String errorString) {
        RequestFailure requestFailure;
        if (!TextUtils.isEmpty(errorString)) {
            // the error code is the text after the last "errorMsg is "
            String[] errorParts = errorString.split("errorMsg is ");
            // Takes the part after the last delimiter, and without the delimiter compares the
            // whole text. For "load failed, errorMsg is EXCEPTION_TIMEOUT" the split yields ["load
            // failed, ", "EXCEPTION_TIMEOUT"] and the result is TIMEOUT.
            String specificError = errorParts[errorParts.length - 1];
            switch (specificError) {
                case "EXCEPTION_TIMEOUT": // Load Timeout.
                    requestFailure = RequestFailure.TIMEOUT;
                    break;
                case "EXCEPTION_RETURN_EMPTY": // No Fill.
                    requestFailure = RequestFailure.NO_FILL;
                    break;
                // Unit and app lookup errors all count as configuration errors, the same category
                // performNetworkFetch uses for an empty instance ID.
                case "EXCEPTION_UNIT_NOT_FOUND":
                case "EXCEPTION_UNIT_ID_EMPTY":
                case "EXCEPTION_UNIT_NOT_FOUND_IN_APP":
                case "EXCEPTION_UNIT_ADTYPE_ERROR":
                case "EXCEPTION_APP_ID_EMPTY":
                case "EXCEPTION_APP_NOT_FOUND":
                    requestFailure = RequestFailure.CONFIGURATION_ERROR;
                    break;
                // Any other code is UNKNOWN, including a known code followed by extra text, since
                // the switch compares the whole string exactly.
                default:
                    requestFailure = RequestFailure.UNKNOWN;
            }
        } else {
            requestFailure = RequestFailure.UNKNOWN;
        }
        return requestFailure;
    }
}
