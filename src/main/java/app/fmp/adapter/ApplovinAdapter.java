/*
 * Connects the AppLovin SDK to the FairBid mediation adapter contract for interstitial, rewarded
 * and banner ads. onInit validates the SDK key and prunes the configured ad types, and onStart
 * builds the static SDK instance that every later fetch and show uses. performNetworkFetch returns
 * a future right away, and the AppLovin load callbacks settle it later with a cached-ad object
 * that can show itself. The inner listener classes turn AppLovin click, display, hide and reward
 * callbacks into events on an AdDisplay, which the mediation layer receives from show.
 */
package app.fmp.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;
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

import app.adtype.registry.AdTypeRegistry;
import app.util.AdapterUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import static com.fyber.fairbid.internal.Constants.AdType.BANNER;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;

/**
 * Inner classes are non-static so their show methods can reach the enclosing adapter's context
 * reference.
 */
public final class ApplovinAdapter extends NetworkAdapter {
	/**
	 * Read by reflection with "0" as the fallback, so it still holds a value when the SDK class
	 * lacks the constant; it feeds both getMarketingVersion and the GDPR version check.
	 */
	public static        String sdkVersion = AdapterUtils.getBuildConstant("com.applovin.sdk.AppLovinSdk", "VERSION", "0");
	/**
	 * Static and shared across adapter instances; it stays null until onStart runs, and each fetch
	 * and show path dereferences it.
	 */
	public static        AppLovinSdk sdk   = null;
	/**
	 * Starts with all three types, and onInit removes each type that has no placements, so it can
	 * end up smaller than getAllAdTypeCapabilities.
	 */
	public final EnumSet<Constants.AdType> configuredAdTypes             = EnumSet.of(INTERSTITIAL, REWARDED, BANNER);
	/**
	 * Lazily set on the first setGdprConsent call and reused afterwards, so the version check runs
	 * only once.
	 */
	public       AtomicBoolean             gdprSupported = null;

	@Override
	public Network getNetwork() {
		return Network.APPLOVIN;
	}

	@Override
	public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
		return this.configuredAdTypes;
	}

	@Override
	public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
		return EnumSet.of(INTERSTITIAL, REWARDED, BANNER);
	}

	@Override
	public int getIconResource() {
		return R.drawable.fb_ic_network_applovin;
	}

	@Override
	@StringRes
	public int getInstanceNameResource() {
		return R.string.fb_ts_network_instance_zone_id;
	}

	@Override
	public List<String> getPermissions() {
		return Arrays.asList(
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.INTERNET"
		);
	}

	@Override
	public String getMarketingVersion() {
		return sdkVersion;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public List<String> getActivities() {
		return Collections.singletonList("com.applovin.adview.AppLovinInterstitialActivity");
	}

	@Override
	public boolean isOnBoard() {
		return AdapterUtils.isClassAvailable("com.applovin.sdk.AppLovinSdk");
	}

	@Override
	public boolean areCredentialsAvailable() {
		// True when the "sdk_key" configuration value is non-empty, the same value onInit and
		// onStart read.
		return !isConfigEmpty("sdk_key");
	}

	@NonNull
	@Override
	public List<String> getCredentialsInfo() {
		return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
	}

	@Override
	public void onInit() throws ConfigurationError {
		// A missing key aborts initialisation before the registry is checked.
		String sdkKey = getConfiguration().getValue("sdk_key");
		if (TextUtils.isEmpty(sdkKey)) {
			throw new ConfigurationError("Applovin applovinSdk key is missing. Applovin applovinSdk will not start.");
		} else {

			AdTypeRegistry registry = getConfiguration().getPlacementIds();

			// Throws when the registry reports no ads for the three types together; the per-type
			// checks below then narrow configuredAdTypes one type at a time.
			if (!registry.hasAds(REWARDED, INTERSTITIAL, BANNER)) {
				throw new ConfigurationError("No placements for Applovin");
			}

			if (!registry.hasAds(INTERSTITIAL)) {
				configuredAdTypes.remove(INTERSTITIAL);
			}

			if (!registry.hasAds(REWARDED)) {
				configuredAdTypes.remove(REWARDED);
			}

			if (!registry.hasAds(BANNER)) {
				configuredAdTypes.remove(BANNER);
			}
		}
	}

	/**
	 * Needs a configured key, so it relies on onInit having passed; it replaces the static sdk
	 * field on every call.
	 */
	@Override
	public void onStart() {

		final AppLovinSdkSettings settings = new AppLovinSdkSettings();
		// AppLovin verbose logging follows the adapter's own Logger switch.
		settings.setVerboseLogging(Logger.isEnabled());

		sdk = AppLovinSdk.getInstance(getConfiguration().getValue("sdk_key"), settings, getContextReference().getApp());
		sdk.setPluginVersion("HeyZapBanner" +
				"-1.0");
		sdk.setMediationProvider("heyzap");

		sdk.initializeSdk();

	}

	/**
	 * Forwards consent to AppLovin only when the SDK's major version is 8 or higher and an
	 * application context exists; otherwise it just logs a warning.
	 */
	@Override
	public void setGdprConsent(int gdprConsent) {
		Logger.debug(String.format(Locale.ENGLISH, "AppLovin applovinSdk v%s called with gdprConsent = %s", sdkVersion, gdprConsent));
		if (gdprSupported == null) {
			gdprSupported = new AtomicBoolean(false);
			// gdprSupported stays false unless the pattern matches and its first group parses to 8
			// or more; for example, a first group of 9 enables it and 7 leaves it off.
			Matcher matcher = AdapterUtils.VERSION_PATTERN.matcher(sdkVersion);
			if (matcher.matches()) {
				boolean supportsGdpr = Integer.parseInt(matcher.group(1)) >= 8;
				gdprSupported.set(supportsGdpr);
			}
		}

		if (gdprSupported.get()) {
			Context context = getContextReference().getApp();
			if (context != null) {
				// Only 0 (no consent) and 1 (consent) reach AppLovin; any other value is silently
				// ignored.
				switch (gdprConsent) {
					case 0:
						AppLovinPrivacySettings.setHasUserConsent(false, context);
						break;
					case 1:
						AppLovinPrivacySettings.setHasUserConsent(true, context);
						break;
				}
			} else {
				Logger.warn("There was no `context`, not calling AppLovin for gdpr consent = " + gdprConsent);
			}
		} else {
			Logger.warn(String.format(Locale.ENGLISH, "This version of AppLovin applovinSdk - v%s - is not supporting GDPR yet.\nPlease update to 8.+", sdkVersion));
		}
	}

	/**
	 * Returns the future at once; for the supported types the AppLovin callbacks or the banner
	 * load task set it later, and only the empty-id and unsupported-type paths set it here.
	 */
	@Override
	public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
		final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
		final String networkInstanceId = fetchOptions.getNetworkInstanceId();

		// An empty network instance id means there is no zone to request, so the fetch fails
		// immediately with a configuration error.
		if (TextUtils.isEmpty(networkInstanceId)) {
			future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
		} else {
			switch (fetchOptions.getAdType()) {
				case INTERSTITIAL:
					// The listener wraps the loaded AppLovinAd in an InterstitialCachedAd only
					// when it arrives, so nothing is built before a fill.
					AdLoadListener adLoadListener = new AdLoadListener(future);
					sdk.getAdService().loadNextAdForZoneId(networkInstanceId, adLoadListener);
					break;
				case REWARDED:
					IncentivizedCachedAd incentivized = new IncentivizedCachedAd();
					// The future must be attached before preload, because rewardCallbacks, created
					// in the constructor, settles owner.future when loading ends.
					incentivized.future = future;

					//create ad
					incentivized.incentivizedAd = AppLovinIncentivizedInterstitial.create(networkInstanceId, sdk);

					//preload ad
					incentivized.incentivizedAd.preload(incentivized.rewardCallbacks);
					break;
				case BANNER:
					// The constructor queues the AdLoadListener-free view creation on the UI
					// executor; the view is not ready when this line returns.
					BannerCachedAd bannerCachedAd = new BannerCachedAd(networkInstanceId);
					bannerCachedAd.future = future;

					AdDisplay.Builder builder = AdDisplay.newBuilder();
					bannerCachedAd.display = builder.build();

					// Queued after the constructor's view-creation task; it reads adView, so it
					// assumes that earlier task has already run.
					uiThreadExecutorService.execute(new BannerLoadTask(bannerCachedAd, future));
					break;
				default:
					future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
					break;
			}
		}

		return future;
	}

	/**
	 * Exposes the adapter's UI executor and context reference to code that holds only an adapter
	 * instance, as BannerCachedAd does.
	 */
	public static ExecutorService uiExecutorOf(ApplovinAdapter applovinAdapter) {
		return applovinAdapter.uiThreadExecutorService;
	}

	public static ContextReference contextReferenceOf(ApplovinAdapter applovinAdapter) {
		return applovinAdapter.getContextReference();
	}

	// maps AppLovin error codes to request failures
	public static RequestFailure toRequestFailure(ApplovinAdapter applovinAdapter, int errorCode) {
		// For example, -103 maps to NETWORK_ERROR, 204 and -300 to NO_FILL, -6 to
		// CONFIGURATION_ERROR, and any unlisted code to UNKNOWN; the adapter argument is not
		// consulted.
		switch (errorCode) {
			case -500:
			case -400:
			case -102:
				return RequestFailure.REMOTE_ERROR;
			case -300:
			case 204:
				return RequestFailure.NO_FILL;
			case -6:
				return RequestFailure.CONFIGURATION_ERROR;
			case -103:
				return RequestFailure.NETWORK_ERROR;
			default:
				return RequestFailure.UNKNOWN;
		}
	}

	/**
	 * Acts as both the preload listener and the show listener for one IncentivizedCachedAd,
	 * holding the reward state between display and hide.
	 */
	public class RewardedListener
			implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener, AppLovinAdLoadListener {

		public IncentivizedCachedAd owner;
		public boolean videoEnded     = false;
		public boolean rewardVerified = false;

		public RewardedListener(IncentivizedCachedAd incentivizedCachedAd) {
			owner = incentivizedCachedAd;
		}

		@Override
		public void adReceived(AppLovinAd appLovinAd) {
			DisplayableFetchResult displayableFetchResult = new DisplayableFetchResult(owner);
			owner.future.set(displayableFetchResult);
		}

		@Override
		public void failedToReceiveAd(int i) {
			// Reports NO_FILL whatever the error code is, unlike the banner path, which maps the
			// code through toRequestFailure.
			FetchFailure fetchFailure = new FetchFailure(RequestFailure.NO_FILL, "No ads available from Applovin");
			DisplayableFetchResult displayableFetchResult = new DisplayableFetchResult(fetchFailure);
			owner.future.set(displayableFetchResult);
		}

		@Override
		public void videoPlaybackBegan(AppLovinAd ad) {
			// we're not doing anything with this event currently
		}

		@Override
		public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
			// One of the two conditions that adHidden checks before granting the reward.
			videoEnded = true;
		}

		@Override
		public void adDisplayed(AppLovinAd appLovinAd) {
			String zoneId = appLovinAd.getZoneId();
			if (!TextUtils.isEmpty(zoneId)) {
				Logger.debug("Showing Applovin rewarded video with custom placement ID: " + zoneId);
			}

			owner.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
		}

		@Override
		public void adHidden(AppLovinAd ad) {
			// The reward is granted only when the server verified it and playback also ended; for
			// example, a verified reward whose video was closed early yields false.
			if (rewardVerified && videoEnded) {
				owner.display.rewardListener.set(true);
			} else {
				owner.display.rewardListener.set(false);
			}
			// Resetting both flags keeps a later show of the same listener from inheriting this
			// session's state.
			rewardVerified = false;
			videoEnded = false;

			// Close is signalled after the reward result, so listeners on close already see the
			// reward outcome.
			owner.display.closeListener.set(true);
		}

		@Override
		public void adClicked(AppLovinAd appLovinAd) {
			owner.display.clickEventStream.sendEvent(true);
		}

		@Override
		public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
			// we're not doing anything with this event currently
		}

		@Override
		public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
			// Settles the reward as false at once; adHidden still runs its own check later.
			owner.display.rewardListener.set(false);
		}

		@Override
		public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
			// we're not doing anything with this event currently
		}

		@Override
		public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
			// we're not doing anything with this event currently
		}

		@Override
		public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
			// Set from the server validation callback, which may arrive before or after
			// videoPlaybackEnded; adHidden needs both.
			rewardVerified = true;
		}
	}

	/**
	 * Serves both the fetch and the display of a banner: the load callbacks settle the fetch
	 * future and also push the display result.
	 */
	public class BannerListener implements AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdDisplayListener {

		public final AppLovinAdView    adView;
		public  BannerCachedAd cachedAd;
		public         AppLovinBanner bannerWrapper;
		public AdDisplay display;

		public BannerListener(BannerCachedAd cachedAd, final AppLovinAdView mAdView, final AdDisplay display) {
			this.cachedAd = cachedAd;
			adView = mAdView;
			this.display = display;
		}

		@Override
		public void adClicked(AppLovinAd appLovinAd) {
			this.display.clickEventStream.sendEvent(true);
		}

		@Override
		public void adReceived(AppLovinAd appLovinAd) {
			// Settles the fetch and then immediately publishes the banner wrapper on the display
			// stream, so the AdDisplay that show returns already carries the loaded view.
			cachedAd.future.set(new DisplayableFetchResult(cachedAd));
			bannerWrapper = new AppLovinBanner(adView);

			DisplayResult result = new DisplayResult(bannerWrapper);
			display.displayEventStream.sendEvent(result);
		}

		@Override
		public void failedToReceiveAd(int i) {
			// The same mapped failure goes to both the fetch future and the display stream, so a
			// waiting display consumer also learns about the load error.
			cachedAd.future.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(ApplovinAdapter.this, i), "Banner failed to load")));
			DisplayResult result = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, toRequestFailure(ApplovinAdapter.this, i).toString(), toRequestFailure(ApplovinAdapter.this, i)));

			display.displayEventStream.sendEvent(result);
		}

		@Override
		public void adDisplayed(AppLovinAd appLovinAd) {
			// we're not doing anything with this event currently
		}

		@Override
		public void adHidden(AppLovinAd appLovinAd) {
			// we're not doing anything with this event currently
		}
	}

	/**
	 * Load listener used only for interstitial fetches; it settles the fetch future exactly once
	 * with either a cached ad or a NO_FILL failure.
	 */
	public class AdLoadListener implements AppLovinAdLoadListener {

		public final SettableFuture<DisplayableFetchResult> future;

		public AdLoadListener(SettableFuture<DisplayableFetchResult> future) {
			this.future = future;
		}

		@Override
		public void adReceived(AppLovinAd appLovinAd) {
			InterstitialCachedAd interstitialAd = new InterstitialCachedAd(appLovinAd);
			DisplayableFetchResult displayableFetchResult = new DisplayableFetchResult(interstitialAd);
			future.set(displayableFetchResult);
		}

		@Override
		public void failedToReceiveAd(int i) {
			FetchFailure fetchFailure = new FetchFailure(RequestFailure.NO_FILL, "No ads available from Applovin");
			DisplayableFetchResult displayableFetchResult = new DisplayableFetchResult(fetchFailure);
			future.set(displayableFetchResult);
		}
	}

	/**
	 * Per-show callbacks for an interstitial; each show gets its own listener and AdDisplay.
	 */
	public class InterstitialListener implements AppLovinAdClickListener, AppLovinAdDisplayListener {

		public AdDisplay display;

		public InterstitialListener(final AdDisplay display) {
			this.display = display;
		}

		@Override
		public void adClicked(AppLovinAd appLovinAd) {
			this.display.clickEventStream.sendEvent(true);
		}

		@Override
		public void adDisplayed(AppLovinAd appLovinAd) {
			String zoneId = appLovinAd.getZoneId();
			if (!TextUtils.isEmpty(zoneId)) {
				Logger.debug("Showing Applovin interstitial with custom placement ID: " + zoneId);
			}

			display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
		}

		@Override
		public void adHidden(AppLovinAd appLovinAd) {
			// Closing the dialog completes the close listener; clicks and displays stream events
			// beforehand.
			this.display.closeListener.set(true);
		}
	}

	/**
	 * Holds the already-loaded AppLovinAd, so show renders it directly without a further network
	 * request.
	 */
	public class InterstitialCachedAd implements CachedAd {

		public AppLovinAd ad;

		public InterstitialCachedAd(AppLovinAd appLovinAd) {
			ad = appLovinAd;
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
			AdDisplay.Builder builder = AdDisplay.newBuilder();
			// A fresh AdDisplay is built on every show call, so events from one showing never
			// reach another's display.
			AdDisplay display = builder.build();

			AppLovinInterstitialAdDialog interstitialAdDialog;
			InterstitialListener cb = new InterstitialListener(display);

			// Built with the application context rather than a foreground activity.
			interstitialAdDialog = AppLovinInterstitialAd.create(sdk, getContextReference().getApp());
			interstitialAdDialog.setAdClickListener(cb);
			interstitialAdDialog.setAdDisplayListener(cb);
			interstitialAdDialog.showAndRender(ad);

			return display;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {
			// do nothing. There's nothing to clean up here.
		}
	}

	/**
	 * One AdDisplay and one RewardedListener are created per fetch and reused for show, so load
	 * and display events share the same state.
	 */
	public class IncentivizedCachedAd
			implements CachedAd {

		public  SettableFuture<DisplayableFetchResult>    future;
		public com.applovin.adview.AppLovinIncentivizedInterstitial incentivizedAd;
		public AdDisplay                              display;
		public RewardedListener                      rewardCallbacks;

		public IncentivizedCachedAd() {
			display = AdDisplay.newBuilder().build();
			rewardCallbacks = new RewardedListener(this);
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
			// If the preloaded ad is not ready, show does not render anything and reports
			// NOT_READY on the same display it returns.
			if (incentivizedAd.isAdReadyToDisplay()) {
				incentivizedAd.show(getContextReference().getApp(), rewardCallbacks, rewardCallbacks, rewardCallbacks, rewardCallbacks);
			} else {
				display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
				Logger.error("Ad is not ready");
			}
			return display;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {
			// do nothing. There's nothing to clean up here.
		}
	}

	/**
	 * Hands the AppLovin view to the mediation banner container and reports its layout size.
	 */
	public class AppLovinBanner implements BannerWrapper {

		public AppLovinAdView adView;

		public AppLovinBanner(AppLovinAdView appLovinAd) {
			adView = appLovinAd;
		}

		@Override
		public View getRealBannerView() {
			return adView;
		}

		@Override
		public void setSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
			// not implemented
		}

		/**
		 * The value -2 matches Android's ViewGroup.LayoutParams.WRAP_CONTENT constant.
		 */
		@Override
		public int getAdWidth() {
			// wrap content
			return -2;
		}

		@Override
		public int getAdHeight() {
			boolean isTablet = AppLovinSdkUtils.isTablet(adView.getContext());
			// Height is 90 dp on tablets and 50 dp otherwise, converted to pixels; for example, at
			// a density of 2.0, 50 dp becomes 100 px.
			int minCommonHeightDp = isTablet ? 90 : 50;

			return AppLovinSdkUtils.dpToPx(adView.getContext(), minCommonHeightDp);
		}

		@Override
		public boolean canRefresh() {
			return true;
		}

		/**
		 * Nulling adView makes a repeated call a no-op; the return value simply echoes
		 * mayHaveInteracted.
		 */
		@Override
		public boolean destroyBanner(boolean mayHaveInteracted) {
			if (adView != null) {
				adView.destroy();
				adView = null;
			}

			return mayHaveInteracted;
		}
	}

	/**
	 * The view, listener and display are filled in across the fetch: the constructor creates the
	 * view, performNetworkFetch sets future and display, and BannerLoadTask attaches the listener.
	 */
	public class BannerCachedAd implements CachedAd {


		protected         ApplovinAdapter      adapter;
		public         SettableFuture<DisplayableFetchResult>      future;
		public        AppLovinAdView adView;
		public        AdDisplay      display;
		public BannerListener listener;

		public BannerCachedAd(final String placementId) {
			this.adapter = ApplovinAdapter.this;
			// View creation runs on the UI executor because the AppLovinAdView needs the
			// foreground activity.
			uiExecutorOf(adapter).execute(new Runnable() {
				@Override
				public void run() {
					Activity activity = contextReferenceOf(adapter).getForegroundActivity();
					if (activity != null) {
						if (TextUtils.isEmpty(placementId)) {
							adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity);
						} else {
							Logger.debug("Requesting Applovin banner with placement ID: " + placementId);
							adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, placementId, activity);
						}

						// Turning off auto-destroy leaves the view's lifetime to
						// AppLovinBanner.destroyBanner.
						adView.setAutoDestroy(false);
					} else {
						// adView stays null here, so BannerLoadTask later fails the fetch with a
						// "No Activity" configuration error.
						Logger.debug("No activity for requesting an AppLovin Ad");
					}
				}
			});
		}

		/**
		 * Loading is already complete by this point, so show only returns the display that
		 * BannerListener has fed.
		 */
		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
			return display;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {
			// no-op
		}
	}

}
