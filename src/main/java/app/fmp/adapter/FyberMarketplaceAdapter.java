/*
 * Connects the FairBid mediation layer to the Fyber Marketplace bridge for interstitial, rewarded
 * and banner ads. The constructor starts the bridge once, and performNetworkFetch sends each fetch
 * to the bridge load call that matches its ad type, handing over the auction's bid data and a
 * future that the load listener receives. InterstitialAd, RewardedAd and BannerAd wrap loaded
 * bridge ads as cached ads: each show call builds a new AdDisplay and turns bridge display
 * callbacks into events on it. Banners are shown in a centring BannerContainer that is built on
 * the UI thread from the foreground activity.
 */
package app.fmp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.fmp.auction.VampAuctionResponse;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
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
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedDisplayEventsListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports fixed capabilities and no credentials, so the bridge created in the constructor is the
 * only setup a fetch needs.
 */
public class FyberMarketplaceAdapter extends NetworkAdapter {
    /**
     * Created in the constructor and used by every fetch; each wrapper holds the bridge ad object
     * it was built around.
     */
    public MarketplaceBridge bridge;

    /**
     * Starts the bridge with the application context, the FairBid app id, the same version string
     * that getMarketingVersion returns, and the current logger flag.
     */
    public FyberMarketplaceAdapter(ContextReference contextRef) {
        super();
        bridge = MarketplaceBridge.initialize(
                contextRef.getApp(),
                FairBid.config.appId,
                "3.3.0",
                Logger.isEnabled()
        );

        Logger.debug("Starting Fyber Marketplace...");
    }

    @Override
    public String getMarketingVersion() {
        return "3.3.0";
    }

    @Override
    public Network getNetwork() {
        return Network.FYBERMARKETPLACE;
    }

    /**
     * Always true with an empty info list, so no keys are checked or reported before fetching.
     */
    @Override
    public boolean areCredentialsAvailable() {
        return true;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.emptyList();
    }

    @Override
    public void onInit() {
        Logger.debug("Fyber - onInit");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED,
                Constants.AdType.BANNER
        );
    }

    /**
     * Matches getAllAdTypeCapabilities exactly, so every supported type also counts as configured.
     */
    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.REWARDED,
                Constants.AdType.BANNER
        );
    }

    @Override
    public boolean isOnBoard() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Works with the empty setExpiryListener bodies below: expiry neither triggers a refetch nor
     * reaches the wrappers.
     */
    @Override
    public boolean shouldRefetchOnExpire(CachedAd cachedAd) {
        return false;
    }

    /**
     * The consent value is dropped, and nothing in this class passes consent to the bridge.
     */
    @Override
    public void setGdprConsent(int gdprConsent) {
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_default;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    /**
     * Fully qualified activity class names, returned as plain strings without resolving the
     * classes.
     */
    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
                "com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
                "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
        );
    }

    @Override
    public void onStart() {
    }


    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {

        final VampAuctionResponse vampAuctionResponse = fetchOptions.getVampAuctionResponse();
        final JSONObject bidInfo = vampAuctionResponse.bidInfo;
        final Map<String, String> bidMeta = vampAuctionResponse.bidMeta;
        final AdDisplay.Builder displayBuilder = AdDisplay.newBuilder();
        final AdDisplay display = displayBuilder.build();
        SettableFuture<DisplayableFetchResult> fetchFuture = SettableFuture.create();
        // The numeric placement id is passed as text in place of a network placement name; for
        // example, id 42 becomes "42".
        final String fakePlacementName = String.valueOf(fetchOptions.getPlacement().id);

        // Each case calls one load method, and its listener gets this adapter and the same future
        // that is returned below.
        switch (fetchOptions.getAdType()) {
            case INTERSTITIAL:
                bridge.loadInterstitialAd(fakePlacementName, bidInfo, bidMeta, new InterstitialLoadListener(this, fetchFuture));
                break;
            case REWARDED:
                bridge.loadRewardedAd(fakePlacementName, bidInfo, bidMeta, new RewardedLoadListener(this, fetchFuture));
                break;
            case BANNER:
                bridge.loadBannerAd(fakePlacementName, bidInfo, bidMeta, new BannerLoadListener(this, fetchFuture));
                break;
            // Any other ad type only logs an error, and the future is returned unset.
            default:
                Logger.error("¯\\_(ツ)_/¯");
                break;
        }

        return fetchFuture;
    }

    // Every load error is reported as an unknown failure
    public static RequestFailure toRequestFailure(FyberMarketplaceAdapter adapter, MarketplaceAdLoadError error) {
        // All four listed errors fall through to the same return. To map an error to a specific
        // failure, return from inside its case.
        switch (error) {
            case FAILED_TO_LOAD_AD:
            case UNSUPPORTED_AD_TYPE:
            case FMP_NOT_READY_TO_LOAD_ADS:
            case FAILED_TO_PARSE_AD_CONTENT:
                break;
        }
        return RequestFailure.UNKNOWN;
    }

    /**
     * Lays out the banner view: every child is centred, and the container fills the exact size it
     * is given whenever the height is known.
     */
    public static class BannerContainer extends FrameLayout {

        public BannerContainer(Context context) {
            super(context);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            final var params = (LayoutParams) super.generateLayoutParams(p);
            params.gravity = Gravity.CENTER;
            return params;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            var parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            var parentHeight = MeasureSpec.getSize(heightMeasureSpec);

            // With a known height, take exactly the given size
            if (parentHeight > 0) {
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * An inner class, so show can reach the adapter's getContextReference.
     */
    public class InterstitialAd implements CachedAd {
        /**
         * Replaced on every show call, so listener events always go to the AdDisplay most recently
         * returned.
         */
        public AdDisplay display;
        public MarketplaceInterstitialAd interstitialAd;

        public InterstitialAd(MarketplaceInterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
        }

        /**
         * Shows with the application context, not an activity, and returns the AdDisplay before
         * any callback fires. Show, click and close are reported later through the anonymous
         * listener.
         */
        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            final Context ctx = getContextReference().getApp();
            var builder = AdDisplay.newBuilder();
            display = builder.build();

            interstitialAd.show(ctx, new MarketplaceInterstitialDisplayEventsListener() {
                @Override
                public void onClick() {
                    display.clickEventStream.sendEvent(true);
                }

                @Override
                public void onClose() {
                    // Close is reported through a settable listener, while click and show go
                    // through event streams.
                    display.closeListener.set(true);
                }

                @Override
                public void onShow() {
                    display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
                }

                @Override
                public void onShowError(MarketplaceAdShowError marketplaceAdShowError) {
                    // Every show error becomes the same internal error with an UNKNOWN failure,
                    // whatever value the bridge passes.
                    display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Ad show failed", RequestFailure.UNKNOWN)));
                }
            });

            return display;
        }
    }

    ;

    /**
     * Works like InterstitialAd, but also reports the reward callback.
     */
    public class RewardedAd implements CachedAd {
        public AdDisplay display;
        public MarketplaceRewardedAd rewardedAd;

        public RewardedAd(MarketplaceRewardedAd rewardedAd) {
            this.rewardedAd = rewardedAd;
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            final Context ctx = getContextReference().getApp();
            var builder = AdDisplay.newBuilder();
            display = builder.build();

            rewardedAd.show(ctx, new MarketplaceRewardedDisplayEventsListener() {
                @Override
                public void onClick() {
                    display.clickEventStream.sendEvent(true);
                }

                @Override
                public void onClose() {
                    display.closeListener.set(true);
                }

                @Override
                public void onReward() {
                    // Sets the reward listener to true. Nothing in the shown callbacks orders this
                    // before or after onClose.
                    display.rewardListener.set(true);
                }

                @Override
                public void onShow() {
                    display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
                }

                @Override
                public void onShowError(MarketplaceAdShowError marketplaceAdShowError) {
                    // Show errors are collapsed the same way as in InterstitialAd.
                    display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Ad show failed", RequestFailure.UNKNOWN)));
                }
            });

            return display;
        }
    }

    ;

    /**
     * Serves both as the cached ad that mediation shows and as the BannerWrapper that exposes the
     * view, size and lifecycle.
     */
    public class BannerAd implements CachedAd, BannerWrapper {
        public AdDisplay display;
        public BannerContainer container;
        /**
         * Stored by setSizeChangeListener and called from the bridge's onSizeChange, so it must be
         * set before the bridge reports a size change.
         */
        public OnSizeChangeListener sizeChangeListener;
        public MarketplaceBannerAd bannerAd;

        public BannerAd(MarketplaceBannerAd bannerAd) {
            this.bannerAd = bannerAd;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            final var builder = AdDisplay.newBuilder();
            display = builder.build();

            final BannerAd instance = this;
            // The banner view is built on the UI thread because it creates and fills a view;
            // showBanner sends the display result once the container exists.
            uiThreadExecutorService.execute(() -> {
                instance.showBanner();
            });

            return display;
        }

        @Override
        public void setExpiryListener(CachedAd.ExpiryListener expiryListener) {
        }

        /// ---- BannerWrapper impl ----

        @Override
        public boolean destroyBanner(boolean b) {
            bannerAd.destroy();
            return true;
        }

        @Override
        public View getRealBannerView() {
            return container;
        }

        @Override
        public int getAdHeight() {
            return bannerAd.getAdHeight();
        }

        @Override
        public int getAdWidth() {
            return bannerAd.getAdWidth();
        }

        @Override
        public boolean canRefresh() {
            return bannerAd.canRefresh();
        }

        @Override
        public void setSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
            this.sizeChangeListener = onSizeChangeListener;
        }

        /// ----- Private -----

        private void showBanner() {
            final Activity ctx = getContextReference().getForegroundActivity();
            if (ctx != null) {
                container = new BannerContainer(ctx);
                // A fixed label that marks the container in the view tree and to accessibility
                // services.
                container.setContentDescription("FmpNetwork_Banner");
                // The result carries this wrapper so the caller can reach the banner view.
                display.displayEventStream.sendEvent(new DisplayResult(BannerAd.this));
                // The bridge puts its ad view into the container. Its callbacks then feed the same
                // AdDisplay that was returned from show.
                bannerAd.showInView(container, new MarketplaceBannerDisplayEventsListener() {
                    @Override
                    public void onClick() {
                        display.clickEventStream.sendEvent(true);
                    }

                    @Override
                    public void onShow() {
                        // Arrives after the earlier result that carries the wrapper, so the
                        // display stream can get two results for one show.
                        display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
                    }

                    @Override
                    public void onSizeChange(int width, int height) {
                        // Forwards the bridge's new size to the listener stored by
                        // setSizeChangeListener.
                        sizeChangeListener.onSizeChange(width, height);
                    }
                });
            } else {
                // The error carries a null failure, unlike the UNKNOWN failure used for
                // interstitial and rewarded show errors.
                display.displayEventStream
                        .sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "There's no foreground activity to show the banner", null)));
            }
        }

    }

}
