/*
 * Turns the mediation configuration JSON into SDK-wide ad-type settings, per-network settings that
 * fall back to them, placements, adapter configurations and exchange data, all inside the
 * constructor through parseConfiguration. At request time WaterfallCallback passes the waterfall
 * responses to runAuction, which gathers them into a PlacementResult. When the first ad unit has
 * an exchange URL, runAuction also runs an AuctionAgent and settles between the auction fill, the
 * mediation winner or no fill according to the placement's mediationFallback flag.
 * pendingRequests, keyed by ad type and placement id, is shared with ResultAgeCallback and read by
 * getFuture and reloadUnreadyFills. Future listeners run on executor.
 */
package app.mediation.parser;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ads.reporting.AdsReporting;
import app.adtype.registry.AdTypeRegistry;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.config.AdConfigProvider;
import app.config.AdTypeConfiguration;
import app.config.BannerConfiguration;
import app.config.EventsConfiguration;
import app.config.FallbackConfigProvider;
import app.config.FullscreenConfiguration;
import app.config.NetworkConfiguration;
import app.mediation.parser.state.NetworkStateCache;
import app.util.AdapterUtils;
import app.util.MetricsCollector;
import auction.AuctionAgent;

public class MediationResponseParser {

    public List<AdapterConfiguration> adapterConfigurations;
    public Map<Integer, Placement> placements;
    public Map<String, Object> exchangeData;
    public String reportActiveUserUrl;
    public long sessionBackgroundTimeout;
    public final NetworkStateCache frequencyCapChecker;
    public final AdapterPool adapterPool;
    public final ContextReference contextReference;
    /**
     * Keyed by (ad type, placement id) in that order. ResultAgeCallback writes it from future
     * listeners while reloadUnreadyFills iterates and removes, which the concurrent map allows
     * because its iterators are weakly consistent and never throw ConcurrentModificationException.
     */
    public final Map<Pair<Constants.AdType, Integer>, SettableFuture<PlacementResult>> pendingRequests = new ConcurrentHashMap<>();
    public AdConfigProvider sdkConfiguration;
    public FallbackConfigProvider networkConfigurations;
    public final ScheduledExecutorService executor;
    public final MetricsCollector analytics;

    /**
     * The fields are assigned before parseConfiguration because parsing calls
     * isProgrammaticNetwork, which reads adapterPool; calling it earlier would dereference a null
     * pool.
     */
    public MediationResponseParser(@NonNull JSONObject mediationConfig,
                                   AdapterPool adapterPool,
                                   NetworkStateCache frequencyCapChecker,
                                   ScheduledExecutorService scheduledExecutorService,
                                   ContextReference contextReference,
                                   MetricsCollector analytics) {
        this.adapterPool = adapterPool;
        this.frequencyCapChecker = frequencyCapChecker;
        this.executor = scheduledExecutorService;
        this.contextReference = contextReference;
        this.analytics = analytics;
        parseConfiguration(mediationConfig);
    }

    /**
     * Reassigns every non-final parsed field from the given JSON; pendingRequests and the injected
     * collaborators are left as they are.
     */
    public final void parseConfiguration(@NonNull JSONObject json) {
        JSONObject sdkJson = json.optJSONObject("sdk_configuration");
        AdConfigProvider sdk = new AdConfigProvider();
        // A missing "sdk_configuration" is treated as an empty object, so each optJSONObject below
        // returns null and every ad type is built from null.
        if (sdkJson == null) {
            sdkJson = new JSONObject();
        }

        JSONObject interstitialJson = sdkJson.optJSONObject("interstitial");
        FullscreenConfiguration interstitial = new FullscreenConfiguration(interstitialJson);
        sdk.values.put("interstitial", interstitial);

        JSONObject rewardedJson = sdkJson.optJSONObject("rewarded");
        FullscreenConfiguration rewarded = new FullscreenConfiguration(rewardedJson);
        sdk.values.put("rewarded", rewarded);

        JSONObject bannerJson = sdkJson.optJSONObject("banner");
        AdTypeConfiguration banner = new BannerConfiguration(bannerJson);
        // "refresh_no_fill_limit" is copied only when a banner object exists; otherwise the key is
        // never put.
        if (bannerJson != null) {
            Object noFillLimits = bannerJson.opt("refresh_no_fill_limit");
            banner.values.put("refresh_no_fill_limit", noFillLimits);
        }
        sdk.values.put("banner", banner);

        JSONObject eventsJson = sdkJson.optJSONObject("events");
        AdTypeConfiguration events = new EventsConfiguration();
        if (eventsJson != null) {
            Object enabled = eventsJson.opt("enabled");
            events.values.put("enabled", enabled);
            JSONArray disabledEvents = eventsJson.optJSONArray("disabled_events");
            if (disabledEvents != null) {
                // Each listed id is stored as a string key mapped to false, e.g. [12, 40] puts
                // "12" and "40"; optInt gives 0 for a non-numeric entry, so such an entry puts
                // "0".
                for (int i = 0; i < disabledEvents.length(); i++) {
                    String eventId = Integer.toString(disabledEvents.optInt(i));
                    events.values.put(eventId, false);
                }
            }
        }
        sdk.values.put("events", events);

        sdkConfiguration = sdk;

        JSONArray networkJson = json.optJSONArray("networks");

        // Network configurations added below are looked up through this provider, which wraps the
        // SDK settings built above.
        FallbackConfigProvider fallbackProvider = new FallbackConfigProvider(sdk);

        if (networkJson != null) {
            for (int i = 0; i < networkJson.length(); i++) {
                JSONObject networkObject = networkJson.optJSONObject(i);
                if (networkObject != null) {
                    String name = networkObject.optString("name");
                    // Entries without a name are skipped; a repeated name is put again, so the
                    // later configuration replaces the earlier one.
                    if (!TextUtils.isEmpty(name)) {
                        JSONObject config = networkObject.optJSONObject("configuration");
                        NetworkConfiguration networkConfiguration = NetworkConfiguration.parse(config);
                        try {
                            // On failure the network is still registered, only without fallback to
                            // the SDK settings.
                            networkConfiguration.applyDefaults(sdk);
                        } catch (AdTypeConfiguration.ConfigurationException e) {
                            Logger.format("Network %s will not have fallback to SDK configurations", name);
                        }
                        fallbackProvider.networks.put(name, networkConfiguration);
                    }
                }
            }
        }

        networkConfigurations = fallbackProvider;

        // Must run after networkConfigurations is assigned, since both provider objects are handed
        // to the placement parser.
        placements = Placement.parsePlacements(json.optJSONArray("placements"), sdkConfiguration, networkConfigurations);

        // Groups the waterfall placement IDs of each network by ad type and programmatic support
        HashMap<String, AdTypeRegistry> networkAdTypeRegistry = new HashMap<>();

        Collection<Placement> placementsCollection = placements.values();
        for (Placement p : placementsCollection) {
            List<AdUnit> adUnits = p.adUnits;
            for (AdUnit adUnit : adUnits) {
                List<NetworkModel> waterfall = adUnit.waterfall;
                for (NetworkModel waterFallNetwork : waterfall) {
                    String placementId = waterFallNetwork.getPlacementId();
                    // Waterfall entries without a placement id stay out of the registry; a
                    // network's registry is created on its first qualifying entry.
                    if (!placementId.isEmpty()) {
                        AdTypeRegistry registry = networkAdTypeRegistry.get(waterFallNetwork.name);
                        if (registry == null) {
                            registry = new AdTypeRegistry();
                            networkAdTypeRegistry.put(waterFallNetwork.name, registry);
                        }

                        // Selected by the ordinal of the placement's ad type
                        switch (p.adType.ordinal()) {
                            // Ordinal 1 lands in the banner list, 2 in interstitial and 3 in
                            // rewarded; any other ordinal adds to none of them.
                            case 1:
                                registry.bannerNetworks.add(placementId);
                                break;
                            case 2:
                                registry.interstitialNetworks.add(placementId);
                                break;
                            case 3:
                                registry.rewardedNetworks.add(placementId);
                                break;
                        }

                        // Checked independently of the switch, so a programmatic entry reaches
                        // pendingNetworks even when its ad type matched no case.
                        boolean programmatic = isProgrammaticNetwork(waterFallNetwork);
                        if (programmatic) {
                            registry.pendingNetworks.add(placementId);
                        }
                    }
                }
            }
        }

        // networkJson may be null here when the configuration has no "networks" array.
        adapterConfigurations = AdapterConfiguration.fromJsonArray(networkJson, networkAdTypeRegistry);

        exchangeData = AdapterUtils.parseMap(json.optJSONObject("exchange_data"));

        // The null fallback makes a missing key yield null instead of an empty string.
        reportActiveUserUrl = json.optString("report_active_user_url", null);
        // A missing key gives 1800.
        sessionBackgroundTimeout = json.optLong("session_background_timeout", 1800L);
    }

    public AdConfigProvider getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public String toString() {
        return "MediateResponseParser{" +
                "adapterConfigurations=" + adapterConfigurations +
                ", placements=" + placements +
                ", exchangeData=" + exchangeData +
                ", reportActiveUserUrl='" + reportActiveUserUrl + '\'' +
                ", sessionBackgroundTimeout=" + sessionBackgroundTimeout +
                '}';
    }

    /**
     * Looks up a parsed placement.
     *
     * @param placementId id of the requested placement
     * @return the placement with the given id, or {@link Placement#EMPTY} if there is none
     */
    @NonNull
    public Placement getPlacement(int placementId) {
        // The int id is boxed to an Integer key; an unknown id gives null and falls through to the
        // sentinel.
        Placement placement = placements.get(placementId);
        if (null != placement) {
            return placement;
        }
        Logger.debug("Could not find placement with id \"" + placementId + "\"");
        return Placement.EMPTY;
    }

    /**
     * Requests again the filled placements of the given ad type whose adapter no longer
     * reports the fill as ready.
     */
    public void reloadUnreadyFills(@NonNull Constants.AdType adType, @NonNull AdsReporting reporting) throws InterruptedException, ExecutionException {
        for (Map.Entry<Pair<Constants.AdType, Integer>, SettableFuture<PlacementResult>> resultEntry : pendingRequests.entrySet()) {
            Future<PlacementResult> placementResultFuture = resultEntry.getValue();
            // Only finished futures are inspected, so get() does not wait; a future that finished
            // exceptionally makes get() throw ExecutionException, which ends the whole scan.
            if (placementResultFuture.isDone()) {
                PlacementResult placementResult = placementResultFuture.get();
                if (placementResult.getStatus() == PlacementResult.ResultStatus.FILL) {
                    NetworkResult fillResult = placementResult.fillResult;
                    NetworkModel winnerModel = fillResult.getNetwork();
                    NetworkAdapter adapter = adapterPool.getAdapter(winnerModel.name);
                    Constants.AdType pendingAdType = placementResult.placement.adType;
                    // All three must hold: the result belongs to the requested ad type, the pool
                    // has an adapter for the winning network, and that adapter reports the fill's
                    // display options as not ready.
                    if (adType == pendingAdType && adapter != null && !adapter.isReady(fillResult.getDisplayOptions())) {
                        int placementId = placementResult.placement.id;
                        // After removal getFuture returns null for this placement until a new
                        // result is stored under the same key.
                        pendingRequests.remove(Pair.create(pendingAdType, placementId));
                        reporting.eventBus.sendEvent(new AdsReporting.AdReloadEvent(adType, placementId));
                        MediationRequest request = new MediationRequest(adType, placementId);
                        request.automatic = true;
                        MediationManager.getInstance().request(request);
                    }
                }
            }
        }
    }

    /**
     * Runs the auction flow for the placement, if its first ad unit has an exchange URL.
     * @param responses Present on {@link Waterfall}, all the responses from every valid
     *                  instance within the mediated requests' waterfall
     * @return a Future Containing A placement which was requested
     * as well as a possible resolution resulting from the queried mediation waterfall
     */
    @NonNull
    public final SettableFuture<PlacementResult> runAuction(@NonNull Waterfall waterfall,
                                                                            @NonNull Placement placement,
                                                                            @NonNull List<NetworkResult> responses,
                                                                            PauseSignal pauseSignal) {
        final SettableFuture<PlacementResult> finalFuture = SettableFuture.create();
        final PlacementResult placementResult = new PlacementResult(placement, waterfall.mediationRequest);

        // Every response is kept, but only the first winner becomes both fallbackResult and
        // fillResult; for responses [A lost, B won, C won] the fill is B, because fallbackResult
        // is already set when C is reached.
        for (NetworkResult networkResult : responses) {
            placementResult.results.add(networkResult);
            if (networkResult.isWinner() && placementResult.fallbackResult == null) {
                placementResult.fallbackResult = networkResult;
                placementResult.fillResult = networkResult;
            }
        }

        // Only the first ad unit decides whether an auction runs and which timeout it gets.
        AdUnit adUnit = placement.getFirstAdUnit();
        // Registered once for both branches; every path below completes finalFuture with this same
        // placementResult, so the report reads the captured object.
        finalFuture.addListener((result, throwable) -> reportAuctionResult(placementResult, result, throwable), executor);
        if (!TextUtils.isEmpty(adUnit.exchangeUrl)) {
            // The timeout is scaled by 1000, so an ad unit with auction_timeout 5 gives the agent
            // 5000.
            final AuctionAgent auctionAgent = new AuctionAgent(false, placement.getFirstAdUnit().getAuctionTimeout() * 1000,
                    waterfall, placement, adUnit, exchangeData, adapterPool, pauseSignal, executor, contextReference, analytics);
            Logger.debug("MediateResponseParser - AuctionAgent created (" + auctionAgent + ") for placement - " + placement.name + "(id: " + placement.id + ")");
            SettableFuture<NetworkResult> resultFuture = auctionAgent.runAuction(placementResult);
            resultFuture.addListener((result, exc) -> {
                // The start time comes from the agent's end time whether the auction succeeded or
                // not.
                placementResult.startTime = auctionAgent.endTimeMillis;
                if (result != null) {
                    // A successful auction replaces the mediation winner as fillResult, and the
                    // early return skips the fallback handling below.
                    if (result.getFetchResult().isSuccess()) {
                        Logger.debug("MediateResponseParser - Auction succeeded - " + result);
                        placementResult.fillResult = result;
                        finalFuture.set(placementResult);
                        return;
                    } else {
                        Logger.info("MediateResponseParser - Auction did not succeed - Error when loading ad from exchange or PMN.");
                    }
                } else {
                    String error = exc != null ? exc.getLocalizedMessage() : "Unknown error";
                    Logger.debug("MediateResponseParser - Auction failed - " + error);
                }


                Logger.info("MediateResponseParser - Auction - " + (placement.mediationFallback ? "Falling back to mediation winner." : "No winner (fallback disabled)."));
                // Taken before fillResult may be cleared below, so it reflects the mediation
                // winner picked in the loop above.
                boolean hasTMNFill = placementResult.hasFill();
                if (placement.mediationFallback) {
                    if (hasTMNFill) {
                        Logger.info("MediateResponseParser - Auction - Falling back to mediation winner");
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                        AnalyticsEvent event = tracker.withRequestParams(tracker.eventFactory.createEvent(2250, 1), placementResult);
                        tracker.eventSender.send(event);
                    } else {
                        Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is true but there is no TMN fill to fall back to");
                    }
                }
                else {
                    Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is false: " + (hasTMNFill ? "discarding TMN fill" : "no TMN fill to be discarded"));
                    // Only fillResult is cleared; fallbackResult keeps the mediation winner.
                    placementResult.fillResult = null;
                }

                finalFuture.set(placementResult);
            }, executor);
        } else {
            Logger.debug("MediateResponseParser - Cannot run auction - returning mediation result right away");
            // Without an exchange URL the future is already completed when it is returned.
            placementResult.startTime = System.currentTimeMillis();
            finalFuture.set(placementResult);
        }

        return finalFuture;
    }

    private void reportAuctionResult(PlacementResult placementResult, PlacementResult auctionResult, Throwable e) {
        // Latency is the time since the request was created; the two branches differ only in the
        // event id, picked by whether the result has a fill.
        if (placementResult.hasFill()) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            long latency = System.currentTimeMillis() - placementResult.request.createdAt;
            AnalyticsEvent event = tracker.withRequestParams(tracker.eventFactory.createEvent(2290, 2), placementResult);
            event.customParams.put("latency", latency);
            Integer timeToAd = placementResult.placement.getFirstAdUnit().getTimeToAd();
            event.customParams.put("tta", timeToAd);
            tracker.eventSender.send(event);
        }
        else {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            long latency = System.currentTimeMillis() - placementResult.request.createdAt;
            AnalyticsEvent event = tracker.withRequestParams(tracker.eventFactory.createEvent(2291, 2), placementResult);
            event.customParams.put("latency", latency);
            Integer timeToAd = placementResult.placement.getFirstAdUnit().getTimeToAd();
            event.customParams.put("tta", timeToAd);
            tracker.eventSender.send(event);
        }
    }

    @NonNull
    public final String describePlacement(@NonNull Placement placement,
                                     @NonNull Waterfall waterfall) {
        StringBuilder sb = new StringBuilder();

        sb.append("\n====================================================================");

        sb.append("\nRequested placement - ").append(placement.name)
                .append(" (id: ").append(placement.id).append(')')
                .append(" with ad type - ").append(placement.adType);

        sb.append("\n--------------------------------------------------------------------");

        sb.append(waterfall);

        // fallbackModels are printed under the "Programmatic Networks" heading, one per line, or
        // "None" when the list is empty.
        List<NetworkModel> networks = waterfall.fallbackModels;

        {
            StringBuilder namesList = new StringBuilder();
            namesList.append("\n\t");
            namesList.append("\nProgrammatic Networks");
            namesList.append(":");
            if (networks.isEmpty()) {
                namesList.append("\n\t+-- None");
            } else {
                for (NetworkModel name : networks) {
                    namesList.append("\n\t");
                    namesList.append(name);
                }
            }

            sb.append(namesList.toString()).append("\n");
        }

        StringBuilder url = new StringBuilder();
        url.append("\nFyber Marketplace URL: ");
        // Only an empty adUnits list prints "No URL found"; a first unit with an empty exchangeUrl
        // prints nothing after the label.
        if (!placement.adUnits.isEmpty()) {
            url.append(placement.adUnits.get(0).exchangeUrl);
        } else {
            url.append("No URL found");
        }

        sb.append(url.toString());
        sb.append("\n====================================================================");

        return sb.toString();
    }

    @Nullable
    public SettableFuture<PlacementResult> getFuture(int placementId, Constants.AdType adType) {
        // The key must be built in (ad type, id) order; Pair equality compares both elements, so a
        // swapped pair never matches.
        return pendingRequests.get(Pair.create(adType, placementId));
    }

    /**
     * True only when the pool's adapter for this network is a ProgrammaticNetworkAdapter and the
     * model itself is flagged programmatic; a null adapter fails the instanceof test.
     */
    public final boolean isProgrammaticNetwork(@NonNull NetworkModel networkModel) {
        NetworkAdapter adapter = adapterPool.getAdapter(networkModel.name, false);
        return adapter instanceof ProgrammaticNetworkAdapter && networkModel.isProgrammatic();
    }

    @NonNull
    public List<AdapterConfiguration> getAdapterConfigurations() {
        return adapterConfigurations;
    }

}
