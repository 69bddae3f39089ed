/*
 * Connects the Tapjoy SDK as a programmatic-capable mediation network and serves interstitial and
 * rewarded placements through it. onInit checks the configuration, records which ad types have
 * placements and starts an asynchronous connect; ConnectListener then completes adapterStarted.
 * Each fetch builds a TapjoyCachedAd whose future is resolved later by a placement listener.
 * show() triggers the placement on the UI executor, and the listener's callbacks feed the ad's
 * AdDisplay. configuredAdTypes, sdkKey and userToken are adapter state shared by init, fetch and
 * the programmatic session info.
 */
package app.fmp.adapter;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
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
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.adtype.registry.AdTypeRegistry;
import app.util.AdapterUtils;

public class TapjoyAdapter extends ProgrammaticNetworkAdapter {

    /**
     * Set in onInit from the "sdk_key" config value. It is null until then, so
     * getProgrammaticSessionInfo returns a session with a null key if called earlier.
     */
    public String sdkKey;

    /**
     * Created lazily on the first setGdprConsent call, so the SDK version is compared only once
     * per adapter.
     */
    public AtomicBoolean gdprSupported;

    /**
     * Filled after a successful connect or on the first programmatic session request. It stays
     * null while Tapjoy.getUserToken throws, and each later call retries.
     */
    public String userToken;

    /**
     * Filled only by onInit. getConfiguredAdTypeCapabilities returns this same set, and
     * performNetworkFetch rejects any type not in it.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);

    @Override
    public Network getNetwork() {
        return Network.TAPJOY;
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList("com.tapjoy.TJAdUnitActivity", "com.tapjoy.TJContentActivity");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    }

    @Override
    public String getMarketingVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public boolean isAdapterStartAsync() {
        // Start is asynchronous because onInit only begins Tapjoy.connect; ConnectListener settles
        // adapterStarted later.
        return true;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_tapjoy;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_name;
    }

    @Override
    public boolean isOnBoard() {
        return AdapterUtils.isClassAvailable("com.tapjoy.Tapjoy");
    }

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("sdk_key");
    }

    @Override
    @NonNull
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    public void onStart() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Order matters: the application context and SDK key are checked before placements, so a
     * missing key is reported even when placements exist.
     */
    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        if (getContextReference().getApp() == null) {
            throw new NetworkAdapter.ConfigurationError("There is no application context, something went wrong. Tapjoy will not be enabled for this session");
        }
        this.sdkKey = getConfiguration().getValue("sdk_key");
        if (TextUtils.isEmpty(this.sdkKey)) {
            throw new NetworkAdapter.ConfigurationError("No SDK Key for Tapjoy");
        }
        AdTypeRegistry placements = getConfiguration().getPlacementIds();
        // Only the types with placements are recorded. For example, a config with only rewarded
        // placements leaves INTERSTITIAL out, and interstitial fetches then fail as unsupported.
        if (placements.hasAds(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            if (placements.hasAds(Constants.AdType.INTERSTITIAL)) {
                this.configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
            }
            if (placements.hasAds(Constants.AdType.REWARDED)) {
                this.configuredAdTypes.add(Constants.AdType.REWARDED);
            }
            Hashtable<String, Object> connectFlags = new Hashtable<>();
            // Logging is turned on in the SDK only when this library's Logger is enabled, both
            // through the connect flag and the debug switch.
            if (Logger.isEnabled()) {
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                Tapjoy.setDebugEnabled(true);
            }
            Tapjoy.connect(getContextReference().getApp(), this.sdkKey, connectFlags, new ConnectListener());
            // Returning here skips the throw below, which is reached only when neither ad type has
            // placements.
            return;
        }
        throw new NetworkAdapter.ConfigurationError("No placement for Tapjoy");
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> fetchFuture = SettableFuture.create();
        Constants.AdType adType = fetchOptions.getAdType();
        // This rewarded flag is passed as the isPmn argument below, so rewarded fetches get
        // PmnPlacementListener with its video and reward tracking, and interstitials get the plain
        // PlacementListener.
        boolean isRewarded = adType == Constants.AdType.REWARDED;
        String placementName = fetchOptions.getNetworkInstanceId();
        PMNAd pmnAd = fetchOptions.getPMNAd();
        // The guards run in order: unsupported type first, then connection state, then a missing
        // placement name. Each returns a future that is already failed and never asks the SDK for
        // content.
        if (!this.configuredAdTypes.contains(adType)) {
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
            return fetchFuture;
        } else if (!Tapjoy.isConnected()) {
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return fetchFuture;
        } else if (TextUtils.isEmpty(placementName)) {
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return fetchFuture;
        } else {
            TapjoyCachedAd tapjoyCachedAd = new TapjoyCachedAd(fetchFuture, pmnAd, isRewarded);
            TJPlacement placement = Tapjoy.getPlacement(placementName, tapjoyCachedAd.isPmn ? new PmnPlacementListener(tapjoyCachedAd) : new PlacementListener(tapjoyCachedAd));
            placement.setMediationName("heyzap");
            placement.setAdapterVersion("1.0");
            // Auction data must be attached before requestContent so the request carries the bid's
            // id and ext_data. When pmnAd is null or its markup lacks either field, the placement
            // is requested without it.
            applyAuctionData(this, placement, tapjoyCachedAd.pmnAd);
            placement.requestContent();
            return tapjoyCachedAd.fetchFuture;
        }
    }

    @Override
    public void setGdprConsent(int gdprVal) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s", Tapjoy.getVersion(), gdprVal));
        if (this.gdprSupported == null) {
            this.gdprSupported = new AtomicBoolean(false);
            // Uses AdapterUtils.isVersionAtLeast; for example "12.0.0" passes the 11.12.2 floor
            // and "11.9.0" fails it, so older SDKs only log a warning.
            this.gdprSupported.set(AdapterUtils.isVersionAtLeast(Tapjoy.getVersion(), "11.12.2"));
        }
        if (this.gdprSupported.get()) {
            if (gdprVal != -1) {
                Tapjoy.setUserConsent(Integer.toString(gdprVal));
            }
        } else {
            Logger.warn(String.format(Locale.ENGLISH, "This version of TapJoy SDK - v%s - is not supporting GDPR yet.\nPlease update to 11.12.2+", Tapjoy.getVersion()));
        }
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return this.configuredAdTypes;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    }

    @Override
    public ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel) {
        if (this.userToken == null) {
            try {
                this.userToken = Tapjoy.getUserToken();
            } catch (Throwable e) {
            }
        }
        if (TextUtils.isEmpty(networkModel.getPlacementId())) {
            return null;
        }
        return new ProgrammaticSessionInfo(this.sdkKey, this.userToken);
    }

    @Override
    public boolean shouldRefetchOnExpire(CachedAd ad) {
        if (ad instanceof TapjoyCachedAd) {
            return ((TapjoyCachedAd) ad).pmnAd == null;
        }
        return super.shouldRefetchOnExpire(ad);
    }

    // Hands the programmatic bid's id and ext_data from the markup to the placement.
    public static void applyAuctionData(TapjoyAdapter adapter, TJPlacement placement, PMNAd ad) {
        HashMap<String, String> auctionData = null;
        if (ad != null) {
            JSONObject json = null;
            try {
                // Markup that is not valid JSON is ignored, leaving json null so no auction data
                // is set.
                json = new JSONObject(ad.getMarkup());
            } catch (Throwable e) {
            }
            if (json != null) {
                String responseId = json.optString("id");
                String signature = json.optString("ext_data");
                // Both fields must be non-empty. For example, markup holding an id but an empty
                // ext_data sets nothing on the placement.
                if (!TextUtils.isEmpty(signature) && !TextUtils.isEmpty(responseId)) {
                    auctionData = new HashMap<>();
                    auctionData.put("id", responseId);
                    auctionData.put("ext_data", signature);
                }
            }
        }
        if (auctionData != null) {
            placement.setAuctionData(auctionData);
        }
    }

    /**
     * Both accessors return the same UI-thread executor from the base adapter.
     */
    public static ExecutorService getUiThreadExecutor(TapjoyAdapter adapter) {
        return adapter.uiThreadExecutorService;
    }

    public static ExecutorService getUiThreadExecutorForDisplay(TapjoyAdapter adapter) {
        return adapter.uiThreadExecutorService;
    }

    public class ConnectListener implements TJConnectListener {

        /**
         * Points the SDK at the current foreground activity, if any, before marking the adapter as
         * started. It then keeps the SDK's activity up to date from later foreground changes.
         */
        public void onConnectSuccess() {
            Activity fgActivity = TapjoyAdapter.this.getContextReference().getForegroundActivity();
            if (fgActivity != null) {
                Tapjoy.setActivity(fgActivity);
            }
            TapjoyAdapter.this.adapterStarted.set(true);
            // The listener is added on every successful connect, and each new non-null foreground
            // activity is handed to Tapjoy on the UI-thread executor.
            TapjoyAdapter.this.getContextReference().foregroundActivityListeners.add(new ContextReference.ForegroundActivityListener() {
                @Override
                public void onForegroundActivity(@NonNull ContextReference ref, @Nullable final Activity activity) {
                    if (activity != null) {
                        TapjoyAdapter.getUiThreadExecutor(TapjoyAdapter.this).submit(new Runnable() {
                            @Override
                            public void run() {
                                Tapjoy.setActivity(activity);
                            }
                        });
                    }
                }
            });
            if (TapjoyAdapter.this.userToken == null) {
                try {
                    TapjoyAdapter.this.userToken = Tapjoy.getUserToken();
                } catch (Throwable e) {
                }
            }
        }

        public void onConnectFailure() {
            // Fails adapterStarted with an exception, so waiting callers see the start as failed
            // and no further retry is made here.
            TapjoyAdapter.this.adapterStarted.setException(new Exception("Tapjoy SDK connection failed."));
        }
    }

    /**
     * Links one fetch's future, its optional PMNAd, the TJPlacement set once content is ready and
     * the AdDisplay created by show(). The placement listeners read and write these fields.
     */
    public class TapjoyCachedAd implements CachedAd {
        public AdDisplay adDisplay;
        public boolean isPmn;
        public SettableFuture<DisplayableFetchResult> fetchFuture;
        public PMNAd pmnAd;
        /**
         * Stays null until onContentReady, which show() checks to report NOT_READY.
         */
        public TJPlacement placement;

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }

        public TapjoyCachedAd(SettableFuture<DisplayableFetchResult> fetchFuture, PMNAd pmnAd, boolean isPmn) {
            this.fetchFuture = fetchFuture;
            this.pmnAd = pmnAd;
            this.isPmn = isPmn;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            AdDisplay.Builder displayBuilder = AdDisplay.newBuilder();
            this.adDisplay = new AdDisplay(displayBuilder);
            TapjoyAdapter.getUiThreadExecutorForDisplay(TapjoyAdapter.this).submit(new Runnable() {
                @Override
                public void run() {
                    if (TapjoyCachedAd.this.placement == null) {
                        TapjoyCachedAd.this.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                        Logger.error("Tapjoy ad is null. Load the ad first.");
                    } else if (!TapjoyCachedAd.this.placement.isContentAvailable()) {
                        TapjoyCachedAd.this.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                        Logger.error("No content available for Tapjoy. Ad will not be displayed.");
                    } else {
                        TapjoyCachedAd.this.placement.showContent();
                    }
                }
            });
            return this.adDisplay;
        }
    }

    public class PlacementListener implements TJPlacementListener {
        public TapjoyCachedAd ad;

        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        public PlacementListener(TapjoyCachedAd ad) {
            this.ad = ad;
        }

        public void onRequestSuccess(TJPlacement placement) {
            // When content is available, nothing happens here, because the fetch future is
            // completed by onContentReady instead.
            if (!placement.isContentAvailable()) {
                this.ad.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        public void onRequestFailure(TJPlacement placement, TJError error) {
            // Any SDK request error maps to RequestFailure.UNKNOWN with the SDK's message. A
            // future that was already set is assumed not to change on a second set.
            this.ad.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
        }

        public void onContentReady(TJPlacement placement) {
            this.ad.placement = placement;
            this.ad.fetchFuture.set(new DisplayableFetchResult(this.ad));
        }

        public void onContentShow(TJPlacement placement) {
            // These display callbacks use ad.adDisplay, which exists only after show() has run on
            // this cached ad.
            this.ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        public void onContentDismiss(TJPlacement placement) {
            this.ad.adDisplay.closeListener.set(true);
        }

        public void onClick(TJPlacement placement) {
            this.ad.adDisplay.clickEventStream.sendEvent(true);
        }
    }

    /**
     * Also listens to video events so a completed video can be reported as a reward when the ad
     * closes.
     */
    public class PmnPlacementListener implements TJPlacementListener, TJVideoListener {
        public TapjoyCachedAd ad;
        /**
         * Starts false for each shown ad and is set only by onVideoComplete. onContentDismiss
         * resets it after reporting.
         */
        public boolean rewardGranted = false;

        public PmnPlacementListener(TapjoyCachedAd ad) {
            this.ad = ad;
        }

        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        public void onRequestSuccess(TJPlacement placement) {
            if (!placement.isContentAvailable()) {
                this.ad.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        public void onRequestFailure(TJPlacement placement, TJError error) {
            this.ad.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + this.ad.pmnAd);
        }

        public void onContentReady(TJPlacement placement) {
            this.ad.placement = placement;
            this.ad.fetchFuture.set(new DisplayableFetchResult(this.ad));
            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + this.ad.pmnAd);
        }

        public void onContentShow(TJPlacement placement) {
            // The video listener is registered globally on the SDK only while this ad is showing,
            // so video completion marks this ad's reward.
            Tapjoy.setVideoListener(this);
            this.ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        public void onContentDismiss(TJPlacement placement) {
            // Unregisters before reporting, so video events from later ads do not reach this
            // listener. The reward is reported before the close event, and the flag is cleared for
            // any later showing.
            Tapjoy.setVideoListener(null);
            this.ad.adDisplay.rewardListener.set(Boolean.valueOf(this.rewardGranted));
            this.rewardGranted = false;
            this.ad.adDisplay.closeListener.set(true);
        }

        public void onClick(TJPlacement placement) {
            this.ad.adDisplay.clickEventStream.sendEvent(true);
        }

        public void onVideoStart() {
        }

        public void onVideoComplete() {
            this.rewardGranted = true;
        }

        public void onVideoError(int errorCode) {
            // A video error is reported as an internal display error with RequestFailure.UNKNOWN.
            // The numeric code is not passed on.
            this.ad.adDisplay.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Video error", RequestFailure.UNKNOWN)));
        }
    }
}
