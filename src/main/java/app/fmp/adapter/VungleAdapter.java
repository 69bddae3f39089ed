/*
 * Connects the Vungle SDK to the mediation layer for interstitial and rewarded placements. onInit
 * checks the SDK's build version code and reads the app ID; onStart then initializes the SDK
 * asynchronously and completes the inherited adapterStarted future from the SDK init callback,
 * which also applies any stored GDPR consent and builds the shared AdConfig. Each fetch creates a
 * VungleCachedAd that is also its own load callback, so the SDK reports load success or failure
 * straight into the future returned to the caller. show plays the placement with the adapter's
 * AdConfig and routes playback events to that ad's AdDisplay.
 */
package app.fmp.adapter;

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
import com.fyber.fairbid.internal.DevLogger;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import app.util.AdapterUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * Network adapter for the Vungle SDK (interstitial and rewarded placements).
 */
public class VungleAdapter extends NetworkAdapter {

    /**
     * Returned for both all and configured capabilities, so placement configuration is never
     * consulted.
     */
    public static final EnumSet<Constants.AdType> adTypeCapabilities = EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    public static final List<String> permissions = Arrays.asList(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
    );
    public static final List<String> activities = Collections.singletonList(
            "com.vungle.warren.ui.VungleActivity"
    );

    /**
     * Read once when the class loads, with "0" as the default value.
     */
    public static String sdkVersion = AdapterUtils.getBuildConstant("com.vungle.warren.BuildConfig", "VERSION_NAME", "0");
    /**
     * -1 means no consent has been received yet; the init callback replays it through
     * setGdprConsent, where -1 matches neither case and changes nothing.
     */
    public int gdprConsent = -1;
    /**
     * Null until the SDK init callback succeeds; every show passes it to playAd.
     */
    public AdConfig adConfig;
    public String appId;

    @Override
    public boolean areCredentialsAvailable() {
        return !isConfigEmpty("app_id");
    }

    /**
     * Startup is reported through adapterStarted from the init callback, not when onStart returns.
     */
    @Override
    public boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    public List<String> getPermissions() {
        return permissions;
    }

    @Override
    public List<String> getActivities() {
        return activities;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_vungle;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_reference_id;
    }

    @Override
    public boolean isOnBoard() {
        return AdapterUtils.isClassAvailable("com.vungle.warren.Vungle");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return adTypeCapabilities;
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return adTypeCapabilities;
    }

    @Override
    public Network getNetwork() {
        return Network.VUNGLE;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public String getMarketingVersion() {
        return sdkVersion;
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();

        Constants.AdType adType = fetchOptions.getAdType();
        String placementId = fetchOptions.getNetworkInstanceId();
        // An empty placement ID fails the future exceptionally, not with a FetchFailure, and no
        // SDK call is made.
        if (TextUtils.isEmpty(placementId)) {
            fetchResultFuture.setException(new Exception("Empty placement id"));
            return fetchResultFuture;
        }
        Logger.debug(String.format("%s performNetworkFetch - placemntId : %s", "VungleAdapter", placementId));
        // Every ad type other than REWARDED is loaded as a non-rewarded ad.
        boolean rewarded = adType == Constants.AdType.REWARDED;
        AdDisplay display = AdDisplay.newBuilder().build();
        VungleCachedAd cachedAd = new VungleCachedAd(placementId, display, rewarded);
        // The cached ad is passed as the LoadAdCallback, so its onAdLoad or onError completes its
        // own future, which is what the caller receives instead of fetchResultFuture.
        Vungle.loadAd(cachedAd.placementId, cachedAd);

        return cachedAd.future;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        Vungle.init(appId, getContextReference().getApp().getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                Logger.debug(String.format("%s onSuccess:", "VungleAdapter"));
                // Applies consent stored while the SDK was uninitialized, because setGdprConsent
                // forwards it only once isInitialized is true.
                setGdprConsent(gdprConsent);
                adConfig = new AdConfig();
                adConfig.setMuted(false);
                adConfig.setAdOrientation(2);
                // adapterStarted is completed last, so adConfig already exists when the adapter is
                // reported as started.
                adapterStarted.set(true);
            }

            @Override
            public void onError(VungleException e) {
                Logger.error("Vungle failed to start: ", e);
                // An init failure completes adapterStarted exceptionally with the SDK exception.
                adapterStarted.setException(e);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {

            }
        });
    }

    @Override
    public void onInit() throws ConfigurationError {
        try {
            // Version codes below 60324 are rejected: 60324 passes and 60323 throws. A missing
            // constant yields the "0" default, which parses to 0 and is rejected too, while a
            // non-numeric value raises NumberFormatException, handled below.
            if (Integer.parseInt(AdapterUtils.getBuildConstant("com.vungle.warren.BuildConfig", "VERSION_CODE", "0")) < 60324) {
                DevLogger.error("Vungle 4.x and 5.x not supported, please update to Vungle 6.3.24+");
                throw new ConfigurationError("Vungle version too low!");
            }
        } catch (NumberFormatException e) {
            Logger.debug(String.format("%s checkVersionCode error: + %s", "VungleAdapter", e.getLocalizedMessage()));
            throw new ConfigurationError("Vungle version isn't exists!");
        }
        this.appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(this.appId)) {
            throw new ConfigurationError("Vungle App ID not present.");
        }

        // Verbose logging for the SDK's tags is turned on through system properties, only while
        // the mediation logger is enabled.
        if (Logger.isEnabled()) {
            System.setProperty("log.tag.Vungle", "VERBOSE");
            System.setProperty("log.tag.VungleDevice", "VERBOSE");
            System.setProperty("log.tag.VungleDebug", "VERBOSE");
        }
    }

    @Override
    public void setGdprConsent(int consent) {
        Logger.debug(String.format(Locale.ENGLISH, "Vungle SDK v%s called with gdprConsent = %s", sdkVersion, consent));

        // After init, 0 is sent as opted out, 1 as opted in, and any other value is ignored;
        // before init, the value is only stored, replacing any earlier one, for the init callback
        // to apply.
        if (Vungle.isInitialized()) {
            switch (consent) {
                case 0:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    break;
                case 1:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    break;
            }
        } else {
            Logger.debug("Vungle does not support setting the GDPR consent before starting. Keeping it for after start...");
            gdprConsent = consent;
        }
    }

    /**
     * A non-static inner class so show can read the adapter's current adConfig; one instance per
     * fetch acts as load callback, cached ad and, through playCallback, playback listener.
     */
    public class VungleCachedAd implements CachedAd, LoadAdCallback {
        public final SettableFuture<DisplayableFetchResult> future;
        public final String placementId;
        public AdDisplay display;
        public boolean rewarded;

        public PlayAdCallback playCallback = new PlayAdCallback() {

            @Override
            public void onAdEnd(String placementId, boolean completed, boolean clicked) {
                Logger.debug(String.format("%s onAdEnd", "VungleAdapter"));
                // A click is reported only when the ad ends; for rewarded ads the SDK's completed
                // flag becomes the reward result, and close is signalled last.
                if (clicked) {
                    display.clickEventStream.sendEvent(true);
                }
                if (rewarded) {
                    display.rewardListener.set(completed);
                }
                display.closeListener.set(true);
            }

            @Override
            public void onAdStart(String placementId) {
                Logger.debug(String.format("%s onAdStart", "VungleAdapter"));
                display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }

            @Override
            public void onError(String placementId, VungleException e) {
                Logger.debug(String.format("%s onError: %s", "VungleAdapter", e.getLocalizedMessage()));
                // Playback errors become INTERNAL_ERROR display results with the exception message
                // and no request failure.
                DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, e.getLocalizedMessage(), null));
                display.displayEventStream.sendEvent(displayResult);
            }
        };

        public VungleCachedAd(String placementId, AdDisplay display, boolean rewarded) {
            this.placementId = placementId;
            this.display = display;
            this.rewarded = rewarded;
            future = SettableFuture.create();
        }

        @Override
        public void onAdLoad(String placementId) {
            Logger.debug(String.format("%s onAdLoad", "VungleAdapter"));

            future.set(new DisplayableFetchResult(this));
        }

        @Override
        public void onError(String placementId, VungleException e) {
            Logger.debug(String.format("%s onError: %s", "VungleAdapter", e.getLocalizedMessage()));
            // Every load error is reported as NO_FILL whatever the exception, with its message
            // kept as the description.
            FetchFailure failure = new FetchFailure(RequestFailure.NO_FILL, e.getLocalizedMessage());

            future.set(new DisplayableFetchResult(failure));
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            Logger.debug(String.format("%s show", "VungleAdapter"));
            Vungle.playAd(placementId, adConfig, playCallback);
            return display;
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
        }
    }
}
