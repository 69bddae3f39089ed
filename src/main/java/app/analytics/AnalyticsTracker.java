/*
 * Builds analytics events for mediation, auction and placement outcomes and hands them to the
 * EventSender. Each track method asks the EventFactory for an event with a fixed numeric id and
 * version, fills its ad request and instance groups from a MediationRequest, PlacementResult,
 * NetworkModel or WaterfallEntry through the with... helpers, adds custom params, then sends it.
 * One shared instance is stored through setInstance and read through getInstance, which throws
 * until one is stored. trackAsync enriches its app and device event on a new thread, because that
 * step can wait up to five seconds.
 */
package app.analytics;

import app.analytics.dispatch.EventSender;
import app.analytics.model.AdRequestParams;
import app.analytics.model.AnalyticsPayload;
import app.analytics.model.PluginParams;
import app.config.AdTypeConfiguration;
import app.config.FallbackProvider;

import android.content.Context;
import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.mediation.parser.PlacementResult;
import app.mediation.parser.WaterfallEntry;
import app.util.AdapterUtils;

import auction.ExchangeResponseHandler;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AnalyticsTracker {

    public final EventSender eventSender;
    public final AnalyticsEvent.EventFactory eventFactory;
    public final AdapterUtils.MetricsCollector configProvider;
    public final ContextHolder contextHolder;

    /**
     * Public and not volatile; only reads and writes made through the synchronized accessors below
     * are guarded.
     */
    public static AnalyticsTracker instance;

    public AnalyticsTracker(AnalyticsEvent.EventFactory factory, AdapterUtils.MetricsCollector configProvider, EventSender eventSender, ContextHolder contextHolder) {
        this.eventFactory = factory;
        this.configProvider = configProvider;
        this.eventSender = eventSender;
        this.contextHolder = contextHolder;
    }

    public static synchronized void setInstance(AnalyticsTracker tracker) {
        instance = tracker;
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            // Throws rather than returning null, so any caller that runs before setInstance fails
            // at once.
            throw new NullPointerException("Analytics module was not initialized");
        }
        return instance;
    }

    @NonNull
    public final AnalyticsEvent withInstanceParams(@NonNull AnalyticsEvent event, @NonNull WaterfallEntry entry) {
        // Overwrites any instance params already on the event and returns the same object, not a
        // copy.
        event.instanceParams = toInstanceParams(entry.model);
        return event;
    }

    /**
     * Tracks any FairBid error on {@link PlacementResult} level
     *
     * @param result       Result of the Placement, which produced the error
     * @param errorMessage String describing the error
     */
    public void trackFailure(@NonNull PlacementResult result, @NonNull String errorMessage) {
        AnalyticsEvent event = eventFactory.createEvent(2261, 1);
        // Passing null as the network makes the instance group hold only the first ad unit id of
        // the placement.
        event = withNetworkParams(event, null, result);
        event.customParams.put("error_message", errorMessage);
        eventSender.send(event);
    }

    public void setFallbackProvider(FallbackProvider fallbackProvider) {
        try {
            // A ProviderException from the configuration is only logged; the provider is not set
            // and no exception reaches the caller.
            eventSender.configuration.setFallbackProvider(fallbackProvider);
        } catch (AdTypeConfiguration.ProviderException e) {
            Logger.error("The analytics events fallback provider cannot be set - default values will be used");
        }
    }

    @NonNull
    public final AdRequestParams createAdRequestParams(@NonNull MediationRequest request) {
        // Ad request id, mediation session id and placement id come straight from the request, and
        // the placement type is derived from its ad type.
        return new AdRequestParams(request.adRequestId, request.mediationSessionId, AdRequestParams.PlacementType.of(request.adType), request.placementId);
    }

    /**
     * Sends event 2000, enriched with app and device info on a background thread.
     */
    @AnyThread
    public void trackAsync() {
        AnalyticsEvent event = eventFactory.createEvent(2000, 1);
        // The event and its timestamp are created on the calling thread; only enrichment and
        // sending run on the new thread.
        new Thread(() -> enrichEvent(event)).start();
    }

    /**
     * Tracks the status code of an auction response, or -1 when there is none.
     *
     * @param adapterStatusCode Auction result holding the status code, may be null
     * @param result            Result of the Placement
     */
    public void trackNetworkResponse(@Nullable ExchangeResponseHandler adapterStatusCode, @NonNull PlacementResult result) {
        AnalyticsEvent event = eventFactory.createEvent(2252, 1);
        event.adRequestParams = createAdRequestParams(result.request);

        // A missing auction response is reported as status code -1, so a null handler sends
        // status_code -1.
        final Integer statusCode = adapterStatusCode != null ? adapterStatusCode.statusCode : -1;
        event.customParams.put("status_code", statusCode);
        event.instanceParams = new AnalyticsPayload(result.getFirstAdUnitId());

        eventSender.send(event);
    }

    /**
     * Tracks the SDK's auction timeout error together with the configured auction timeout.
     *
     * @param result Result of the Placement, which produced the error
     */
    public void trackAuctionTimeout(@NonNull PlacementResult result) {
        AnalyticsEvent event = eventFactory.createEvent(2251, 2);

        event.adRequestParams = createAdRequestParams(result.request);

        event.instanceParams = new AnalyticsPayload(result.getFirstAdUnitId());
        // Version 2 of event 2251 adds the auction timeout read from the placement's first ad
        // unit.
        final Integer timeout = result.placement.getFirstAdUnit().getAuctionTimeout();
        event.customParams.put("auction_timeout", timeout);
        eventSender.send(event);
    }

    @NonNull
    public final AnalyticsEvent withRequestParams(@NonNull AnalyticsEvent event, @NonNull PlacementResult result) {
        event.adRequestParams = createAdRequestParams(result.request);

        // With a fill, the instance group describes the network that filled; without one, it holds
        // only the first ad unit id of the placement.
        if (result.hasFill()) {
            event.instanceParams = toInstanceParams(result.fillResult.getNetwork());
        } else {
            event.instanceParams = new AnalyticsPayload(result.getFirstAdUnitId());
        }

        return event;
    }

    @NonNull
    public final AnalyticsEvent withNetworkParams(@NonNull AnalyticsEvent event, @Nullable NetworkModel networkModel, @NonNull PlacementResult result) {
        event.adRequestParams = createAdRequestParams(result.request);

        // A given network supplies the instance group; with null, only the first ad unit id of the
        // placement is sent.
        if (networkModel != null) {
            event.instanceParams = toInstanceParams(networkModel);
        } else {
            event.instanceParams = new AnalyticsPayload(result.getFirstAdUnitId());
        }

        return event;
    }

    /**
     * Tracks the refresh interval of the given request.
     *
     * @param request The mediation request
     */
    public void trackRefreshInterval(@NonNull MediationRequest request) {
        AnalyticsEvent event = eventFactory.createEvent(2430, 1);
        event.adRequestParams = createAdRequestParams(request);
        final Integer refreshInterval = request.refreshInterval;
        // The refresh interval is taken from the request as it stands and sent under
        // refresh_interval.
        event.customParams.put("refresh_interval", refreshInterval);
        eventSender.send(event);
    }

    /**
     * Tracks an ad request for the given placement
     */
    public void trackAdRequest(@NonNull Constants.AdType adType, int placementId, @Nullable PlacementResult result) {
        AnalyticsEvent event = eventFactory.createEvent(2300, 1);

        if (result != null) {
            event.adRequestParams = createAdRequestParams(result.request);
        } else {
            // Without a placement result only the placement info is populated
            event.adRequestParams = new AdRequestParams(null, null,
                AdRequestParams.PlacementType.of(adType), placementId);
        }

        eventSender.send(event);
    }

    /**
     * Tracks a network-level error together with its latency
     *
     * @param networkModel The network the error relates to
     * @param result       Result of the Placement, which produced the error
     * @param latency      The measured latency in ms
     */
    public void trackNetworkLatencyError(@NonNull NetworkModel networkModel, @NonNull PlacementResult result, long latency, @NonNull String errorMessage) {
        AnalyticsEvent event = eventFactory.createEvent(2264, 1);
        // Unlike trackFailure, the given network supplies the instance group, and the latency is
        // sent alongside the message.
        event = withNetworkParams(event, networkModel, result);
        event.customParams.put("latency", latency);
        event.customParams.put("error_message", errorMessage);
        eventSender.send(event);
    }

    /**
     * Analytics event for a placement request error.
     */
    public void trackRequestError(@NonNull PlacementResult result, @NonNull String errorMessage) {
        AnalyticsEvent event = eventFactory.createEvent(2271, 1);
        // Same shape as trackFailure but under event id 2271.
        event = withNetworkParams(event, null, result);
        event.customParams.put("error_message", errorMessage);
        eventSender.send(event);
    }

    /**
     * Analytics event for a latency error on placement level.
     */
    public void trackLatencyError(@NonNull PlacementResult result, long latency, @NonNull String errorMessage) {
        AnalyticsEvent event = eventFactory.createEvent(2274, 1);
        // Placement-level variant of trackNetworkLatencyError: no network is given, so only the
        // first ad unit id is sent.
        event = withNetworkParams(event, null, result);
        event.customParams.put("latency", latency);
        event.customParams.put("error_message", errorMessage);
        eventSender.send(event);
    }

    /**
     * Analytics event for the latency of a single waterfall entry
     */
    public void trackLoadLatency(@NonNull MediationRequest request, @NonNull WaterfallEntry entry, long latency) {
        AnalyticsEvent event = eventFactory.createEvent(2231, 1);
        // Instance params come from the entry's network model, while ad request params come from
        // the request rather than from a placement result.
        event = withInstanceParams(event, entry);
        event.adRequestParams = createAdRequestParams(request);
        event.customParams.put("latency", latency);
        eventSender.send(event);
    }


    @NonNull
    public final AnalyticsEvent withAgeLatency(@NonNull AnalyticsEvent event, @NonNull PlacementResult result, long latency, long age) {
        // Request and instance params are filled by withRequestParams, so the instance group
        // reflects the fill when there is one.
        event = withRequestParams(event, result);
        event.customParams.put("age", age);
        event.customParams.put("latency", latency);
        return event;
    }

    @NonNull
    public final AnalyticsPayload toInstanceParams(@NonNull NetworkModel networkModel) {
        // Builds the instance group from the model's ad unit id, name and placement id.
        return new AnalyticsPayload(networkModel.adUnitId, networkModel.name, networkModel.getPlacementId());
    }

    /**
     * Adds app, device, user and plugin info to a copy of the event and sends it.
     */
    private void enrichEvent(AnalyticsEvent event) {
        // Works on a copy, which keeps base and custom params but no other groups, so the event
        // created in trackAsync is left unchanged.
        AnalyticsEvent enrichedEvent = new AnalyticsEvent(event);
        if (AdapterUtils.isAmazonDevice()) {
            String amazonDeviceId = AdapterUtils.getAmazonDeviceId(contextHolder.context);
            enrichedEvent.customParams.put("amazon_device_id", amazonDeviceId);
        }
        // auto_requesting_enabled is true when bit 0 of the config flags is clear; for example,
        // flags 2 gives true and flags 3 gives false.
        Boolean autoRequestingEnabled = (FairBid.config.flags & 1) == 0;
        enrichedEvent.customParams.put("auto_requesting_enabled", autoRequestingEnabled);
        String appId = FairBid.config.appId;
        enrichedEvent.customParams.put("app_id", appId);
        String appName = AdapterUtils.getAppName(contextHolder.context);
        enrichedEvent.customParams.put("app_name", appName);
        Context appContext = contextHolder.context;
        int versionCode;
        try {
            // If the package lookup throws, the version code falls back to 0, so app_version is
            // then sent as "0".
            versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.trace(e);
            versionCode = 0;
        }
        String appVersion = String.valueOf(versionCode);
        enrichedEvent.customParams.put("app_version", appVersion);
        String bundleId = AdapterUtils.getBundleId(contextHolder.context);
        enrichedEvent.customParams.put("bundle_id", bundleId);
        String countryCode = AdapterUtils.getCountryCode(contextHolder.context);
        enrichedEvent.customParams.put("country_code", countryCode);
        String deviceModel = Build.MODEL;
        enrichedEvent.customParams.put("device_model", deviceModel);
        String deviceType = AdapterUtils.isTablet(contextHolder.context) ? "tablet" : "phone";
        enrichedEvent.customParams.put("device_type", deviceType);
        Boolean gowSdkIntegrated = false;
        enrichedEvent.customParams.put("gow_sdk_integrated", gowSdkIntegrated);
        Locale locale = AdapterUtils.getLocale(contextHolder.context);
        if (locale != null) {
            // The language is lowercased with Locale.US so the result does not depend on the
            // device's default locale; with no locale the key is left out.
            String languageCode = locale.getLanguage().toLowerCase(Locale.US);
            enrichedEvent.customParams.put("language_code", languageCode);
        }
        enrichedEvent.customParams.put("os_name", "android");
        String osVersion = Build.VERSION.RELEASE;
        enrichedEvent.customParams.put("os_version", osVersion);
        String rendererVersion = MarketplaceBridge.getVersion();
        enrichedEvent.customParams.put("renderer_version", rendererVersion);
        enrichedEvent.customParams.put("sdk_version", "3.3.0");
        String rawUserId = UserInfo.getRawUserId();
        if (rawUserId != null) {
            enrichedEvent.customParams.put("user_id", rawUserId);
        }
        try {
            // Waits up to 5 seconds for the advertising id availability check
            if (AdapterUtils.isAdvertisingIdAvailable(contextHolder.context).get(5L, TimeUnit.SECONDS)) {
                // AAID and advertising_tracking_enabled are sent only when the check answers true
                // in time; on failure, timeout or interruption both keys are omitted and the event
                // is still sent.
                String advertisingId = AdapterUtils.getAdvertisingId(contextHolder.context);
                enrichedEvent.customParams.put("AAID", advertisingId);
                Boolean trackingEnabled = !AdapterUtils.isLimitAdTrackingEnabled(contextHolder.context);
                enrichedEvent.customParams.put("advertising_tracking_enabled", trackingEnabled);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {}
        String framework = Framework.framework;
        // An unrecognised framework name is sent without plugin params.
        if (framework != null && PluginParams.PluginFramework.byName.containsKey(framework)) {
            PluginParams.PluginFramework pluginFramework = PluginParams.PluginFramework.byName.get(framework);
            String frameworkVersion = Framework.frameworkVersion;
            String pluginVersion = Framework.pluginVersion;
            // A missing plugin version is reported as "unknown", while a null framework version is
            // passed on unchanged.
            String pluginSdkVersion = pluginVersion == null ? "unknown" : pluginVersion;
            enrichedEvent.pluginParams = new PluginParams(pluginFramework, frameworkVersion, pluginSdkVersion);
        }
        // Runs on the background thread started by trackAsync, the only caller of this method.
        eventSender.send(enrichedEvent);
    }
}
