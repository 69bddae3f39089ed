/*
 * Runs one client-side auction for a placement. runAuction collects programmatic bidder tokens
 * from the waterfall's fallback models, builds a JSON request and posts it to the exchange
 * endpoint, then blocks for the reply and passes it to processAuctionResponse. That method
 * classifies the reply by its ad-type header and validates it. It then either completes the
 * auction with the local fill or starts a fetch on the marketplace or programmatic adapter through
 * startNetworkRequest. Every path reports through the shared auctionFuture, which NetworkFetchTask
 * and FetchCompletionHandler may complete later, and every wait is bounded by one deadline:
 * startTimeMillis plus timeoutMillis.
 */
package auction;

import mediation.waterfall.TrackingUrls;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.concurrent.FutureTimeouts;
import app.fmp.auction.VampAuctionResponse;
import app.fmp.adapter.FyberMarketplaceAdapter;
import app.sdk.core.mediation.exchange.ExchangeFetchListener;
import app.config.JsonUtils;
import app.mediation.parser.AdUnit;
import app.mediation.parser.Placement;
import app.mediation.parser.PlacementResult;
import app.mediation.parser.Waterfall;
import app.util.AdapterUtils;
import app.util.MetricsCollector;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.http.FairBidHttpUtils;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * auctionFuture is final and created once per instance, so an agent holds the outcome of a single
 * auction.
 */
public class AuctionAgent {

    /**
     * Single outcome shared by every path. It is set with a NetworkResult after a TMN fill or a
     * finished fetch, or failed with an exception on validation errors, missing adapters or
     * timeouts; NetworkFetchTask and FetchCompletionHandler complete it from the executor after a
     * fetch.
     */
    public final SettableFuture<NetworkResult> auctionFuture = SettableFuture.create();
    public final PauseSignal pauseSignal;
    /**
     * Written by recordEndTime when auctionFuture completes, so it stays 0 until then.
     */
    public long endTimeMillis;
    public final boolean testMode;
    public final AuctionLogger logger;
    /**
     * Set at the start of runAuction; getRemainingTimeoutMillis measures the deadline from it.
     */
    public long startTimeMillis;
    /**
     * Total budget for the whole auction, covering the exchange round trip and whatever follows it
     * within runAuction.
     */
    public final long timeoutMillis;
    public final Waterfall waterfall;
    /**
     * Despite the types, adRequest is a Placement and supplies the name, ad type and placement_id,
     * while placement is an AdUnit and supplies unit_id and the exchange URL.
     */
    public final Placement adRequest;
    public final AdUnit placement;
    public final ContextReference contextRef;
    public final AdapterPool adapterPool;
    /**
     * Sent as mediation_auction_data.exchange_data in the request.
     */
    public final Map<String, Object> exchangeParams;
    /**
     * Runs the HTTP request, the timeout watchdog, the fetch task and every listener registered
     * here.
     */
    public final ScheduledExecutorService executor;
    public final MetricsCollector metricsCollector;

    /**
     * Stores its collaborators only; no work starts until runAuction.
     */
    public AuctionAgent(boolean testMode,
                        long timeoutMillis,
                        Waterfall waterfall,
                        @NonNull Placement adRequest,
                        AdUnit placement,
                        Map<String, Object> exchangeParams,
                        AdapterPool adapterPool,
                        PauseSignal pauseSignal,
                        ScheduledExecutorService executor,
                        ContextReference contextRef,
                        MetricsCollector metricsCollector) {
        this.testMode = testMode;
        this.timeoutMillis = timeoutMillis;
        this.waterfall = waterfall;
        this.adRequest = adRequest;
        this.placement = placement;
        this.exchangeParams = exchangeParams;
        this.adapterPool = adapterPool;
        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.contextRef = contextRef;
        this.metricsCollector = metricsCollector;
        this.logger = new AuctionLogger(adRequest.getName(),
                adRequest.getAdType(),
                this);
    }

    /**
     * Turns the exchange reply into the auction outcome in four stages: classify by header, build
     * an AuctionResponse shaped for that type, validate it, then act. TMN completes auctionFuture
     * at once from the local fill, PMN and FMP start an adapter fetch that completes it later, and
     * any validation failure fails it immediately.
     */
    public final void processAuctionResponse(@NonNull ExchangeResponse response,
                                             @NonNull PlacementResult placementResult) {
        final JSONObject responseBody = response.body;
        Map<String, String> headers = response.headers;
        //Figure out the ad network type
        String headerType = headers.get("X-IA-Ad-Type");
        // A missing, empty or non-numeric X-IA-Ad-Type header leaves typeResponse null, which
        // becomes UNKNOWN below. For example, a header of "abc" throws NumberFormatException,
        // which is swallowed, and the reply is then rejected at validation.
        Integer typeResponse = null;
        if (!TextUtils.isEmpty(headerType)) {
            try {
                typeResponse = Integer.parseInt(headerType);
            } catch (NumberFormatException e) {
                //ignored
            }
        }

        AuctionResponse.AdNetworkType adNetworkType;
        if (typeResponse == null) {
            adNetworkType = AuctionResponse.AdNetworkType.UNKNOWN;
        } else {
            // Codes 4, 6 and 8 all map to FMP, 14 to TMN and 11 to PMN; any other integer falls to
            // UNKNOWN.
            switch (typeResponse) {
                case 4:
                case 6:
                case 8:
                    adNetworkType = AuctionResponse.AdNetworkType.FMP;
                    break;
                case 14:
                    adNetworkType = AuctionResponse.AdNetworkType.TMN;
                    break;
                case 11:
                    adNetworkType = AuctionResponse.AdNetworkType.PMN;
                    break;
                default:
                    adNetworkType = AuctionResponse.AdNetworkType.UNKNOWN;
                    break;
            }
        }
        //Tracking urls
        TrackingUrls trackingUrls;
        // For FMP only the completion URL is taken from the body, and the impression and click
        // URLs come from TrackingUrls.EMPTY, so the reply cannot set them. Other types take all
        // three URLs from the body.
        if (adNetworkType == AuctionResponse.AdNetworkType.FMP) {
            TrackingUrls emptyUrls = TrackingUrls.EMPTY;
            String trackingUrlCompletion = TrackingUrls.fromJson(responseBody).completionUrl;
            trackingUrls = new TrackingUrls(emptyUrls.impressionUrl, emptyUrls.clickUrl, trackingUrlCompletion);
        } else {
            trackingUrls = TrackingUrls.fromJson(responseBody);
        }
        //Impression id
        String impressionId = headers.get("X-IA-Session");
        //Pricing value
        double pricingValue = AdapterUtils.getJsonObject(responseBody, "auction").optDouble("pricing_value", 0d);

        // pricingValue is read from the body's auction.pricing_value and defaults to 0 when that
        // key is missing. TMN replies carry only the impression id, tracking URLs and price, with
        // no ad payload, because the fill already exists locally.
        AuctionResponse auctionResponse;
        if (adNetworkType == AuctionResponse.AdNetworkType.TMN) {
            auctionResponse = new AuctionResponse(
                    impressionId,
                    trackingUrls,
                    pricingValue,
                    adNetworkType);
        } else {
            // hasAd only checks that the key exists, while the ad object below falls back to empty
            // when 'ad' is not an object. A body such as {"ad": "x"} therefore passes the 'ad'
            // check but fails validation on the missing markup.
            boolean hasAd = responseBody.has("ad");
            JSONObject auction = responseBody.optJSONObject("auction");
            JSONObject mediationFallback = responseBody.optJSONObject("mediation_fallback");
            TrackingUrls fallbackTrackingUrls = mediationFallback != null ? TrackingUrls.fromJson(mediationFallback) : null;
            JSONObject ad;
            if (responseBody.has("ad")) {
                try {
                    ad = responseBody.getJSONObject("ad");
                } catch (JSONException e) {
                    ad = new JSONObject();
                }
            } else {
                ad = new JSONObject();
            }
            // optString with a null default keeps markup null when it is absent, which validation
            // relies on to detect it.
            String markup = ad.optString("markup", null);
            if (adNetworkType == AuctionResponse.AdNetworkType.FMP) {
                // FMP replies carry the advertiser domain, creative, campaign and ad network in
                // headers. The first three end up on the NetworkResult built by
                // FetchCompletionHandler, and the ad network becomes the demand source.
                String advertiserDomain = headers.get("X-IA-Adomain");
                String creativeId = headers.get("X-IA-Creative-ID");
                String campaignId = headers.get("X-IA-Campaign-ID");
                String adNetwork = headers.get("X-IA-AdNetwork");
                auctionResponse = new AuctionResponse(
                        impressionId,
                        trackingUrls,
                        advertiserDomain,
                        creativeId,
                        campaignId,
                        adNetwork,
                        pricingValue,
                        hasAd,
                        auction,
                        adNetworkType,
                        fallbackTrackingUrls,
                        markup);
            } else if (adNetworkType == AuctionResponse.AdNetworkType.PMN) {
                // A missing or non-object 'pmn' key falls back to an empty object, so
                // PMNAd.fromPmnDataResponse later receives an empty object rather than null.
                JSONObject pmn;
                if (responseBody.has("pmn")) {
                    try {
                        pmn = responseBody.getJSONObject("pmn");
                    } catch (JSONException e) {
                        pmn = new JSONObject();
                    }
                } else {
                    pmn = new JSONObject();
                }
                auctionResponse = new AuctionResponse(
                        impressionId,
                        trackingUrls,
                        pmn,
                        pricingValue,
                        hasAd,
                        auction,
                        adNetworkType,
                        fallbackTrackingUrls,
                        markup);
            } else {
                // Any other type gets a default AuctionResponse with no payload.
                auctionResponse = new AuctionResponse();
            }
        }

        // Validation stops at the first missing field, and its message becomes both the analytics
        // reason and the exception text of the failed auctionFuture.
        AuctionResponse.ValidationResult validationResult;
        switch (auctionResponse.adNetworkType) {
            case UNKNOWN:
                validationResult = new AuctionResponse.ValidationFailure("There was an error retrieving the ad type from the response");
                break;
            case TMN:
                // TMN needs both impression and click URLs, since they are copied onto the local
                // fill result below.
                if (TextUtils.isEmpty(auctionResponse.trackingUrls.impressionUrl)) {
                    validationResult = new AuctionResponse.ValidationFailure("Missing tracking impression url");
                    break;
                }
                if (TextUtils.isEmpty(auctionResponse.trackingUrls.clickUrl)) {
                    validationResult = new AuctionResponse.ValidationFailure("Missing tracking click url");
                    break;
                }
                validationResult = new AuctionResponse.ValidationSuccess();
                break;
            case PMN:
            case FMP:
                // PMN and FMP are checked in order: the 'ad' key, markup, the auction object, then
                // for PMN the pmn object.
                boolean hasAd = auctionResponse.hasAd;
                if (!hasAd) {
                    validationResult = new AuctionResponse.ValidationFailure("Missing 'ad' key from the response");
                    break;
                }

                boolean hasMarkup = auctionResponse.markup != null;
                if (!hasMarkup) {
                    validationResult = new AuctionResponse.ValidationFailure("Missing 'markup' key from the response");
                    break;
                }

                boolean hasAuction = auctionResponse.auction != null;
                if (!hasAuction) {
                    validationResult = new AuctionResponse.ValidationFailure("Missing 'auction' key from the response");
                    break;
                }

                if (auctionResponse.adNetworkType == AuctionResponse.AdNetworkType.PMN) {
                    boolean hasPmn = auctionResponse.pmn != null;
                    if (!hasPmn) {
                        validationResult = new AuctionResponse.ValidationFailure("Missing 'pmn' key from the response");
                        break;
                    }
                }
                validationResult = new AuctionResponse.ValidationSuccess();
                break;
            default:
                validationResult = new AuctionResponse.ValidationSuccess();
                break;
        }

        // UNKNOWN is reported as a network response with no handler, FMP as a request error and
        // PMN as a failure.
        if (!validationResult.isValid()) {
            switch (auctionResponse.adNetworkType) {
                case UNKNOWN:
                    AnalyticsTracker.getInstance().trackNetworkResponse(null, placementResult);
                    break;
                case FMP:
                    AnalyticsTracker.getInstance().trackRequestError(placementResult, validationResult.getMessage());
                    break;
                case PMN:
                    AnalyticsTracker.getInstance().trackFailure(placementResult, validationResult.getMessage());
                    break;
            }

            // The early return keeps a rejected reply from reaching the fill logic below.
            auctionFuture.setException(new Exception(validationResult.getMessage()));
            return;
        }

        // Reference comparison: the log line is skipped only when the response holds the shared
        // EMPTY instance itself.
        if (TrackingUrls.EMPTY != auctionResponse.trackingUrls) {
            Logger.automation(String.format("[%s] Tracking URLs: impression=%s click=%s completion=%s",
                    placementResult.placement.adType.name(),
                    auctionResponse.trackingUrls.impressionUrl,
                    auctionResponse.trackingUrls.clickUrl,
                    auctionResponse.trackingUrls.completionUrl));
        }

        // TMN means the exchange chose the local mediation fill, so the result is the
        // PlacementResult's existing fill rather than a new fetch.
        if (auctionResponse.adNetworkType == AuctionResponse.AdNetworkType.TMN) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2280, 1), null, placementResult);
            tracker.eventSender.send(event);

            // Without a local fill there is nothing to return, so the auction fails even though
            // the exchange replied.
            if (!placementResult.hasFill()) {
                auctionFuture.setException(new Exception("Auction replied with a TMN fill but there is no local TMN fill"));
                return;
            }

            // The exchange's tracking URLs and impression id are stamped onto the local fill
            // before the future completes, so reporting for this fill uses the exchange's
            // identifiers.
            TrackingUrls tmnTrackingUrls = auctionResponse.trackingUrls;
            NetworkResult fillResult = placementResult.fillResult;
            if (fillResult != null) {
                fillResult.setTrackingUrls(tmnTrackingUrls);
            }
            String tmnImpressionId = auctionResponse.impressionId;
            NetworkResult impressionFillResult = placementResult.fillResult;
            if (impressionFillResult != null) {
                impressionFillResult.setImpressionId(tmnImpressionId);
            }
            Logger.automation("Auction finished with a TMN fill for " + placementResult.placement.adType);
            auctionFuture.set(placementResult.fillResult);
            return;
        }


        // When the reply includes mediation_fallback, its tracking URLs and the impression id are
        // applied to the local fill result before the PMN or FMP fetch starts.
        if (auctionResponse.fallbackTrackingUrls != null) {
            TrackingUrls fallbackTrackingUrls = auctionResponse.fallbackTrackingUrls;
            NetworkResult fillResult = placementResult.fillResult;
            if (fillResult != null) {
                fillResult.setTrackingUrls(fallbackTrackingUrls);
            }
            String fallbackImpressionId = auctionResponse.impressionId;
            NetworkResult impressionFillResult = placementResult.fillResult;
            if (impressionFillResult != null) {
                impressionFillResult.setImpressionId(fallbackImpressionId);
            }
        }

        if (auctionResponse.adNetworkType == AuctionResponse.AdNetworkType.PMN) {
            try {
                JSONObject pmn = auctionResponse.pmn;
                // PMNAd is built from the markup, the pmn object and the price. A JSONException
                // here is reported and fails the auction instead of starting a fetch.
                PMNAd pmnAd = PMNAd.fromPmnDataResponse(auctionResponse.markup, pmn, auctionResponse.pricingValue);
                processProgrammaticResponse(pmnAd, placementResult, auctionResponse);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().trackFailure(placementResult, "There was a problem parsing the json for a programmatic response");
                auctionFuture.setException(new Exception("There was a problem parsing the json for a programmatic response"));
            }
        } else if (auctionResponse.adNetworkType == AuctionResponse.AdNetworkType.FMP) {
            // The full body and headers are wrapped together with the parsed price and passed to
            // the adapter through the fetch options. The wrapper's price also becomes the network
            // model's price.
            VampAuctionResponse exchangeResponse = new VampAuctionResponse(response.body, response.headers, auctionResponse.pricingValue);
            double price = exchangeResponse.price;

            // The model is built on the spot rather than taken from the waterfall. It has instance
            // id -1, empty lists and maps and an empty JSON config, and it is named after the
            // marketplace network so the adapter lookup below uses that name.
            NetworkModel networkModel = new NetworkModel(
                    Network.FYBERMARKETPLACE.getCanonicalName(), -1,
                    NetworkModel.Type.FYBER_MARKET_PLACE,
                    placement.id, adRequest.name,
                    Collections.emptyList(),
                    Collections.emptyMap(),
                    price,
                    JsonUtils.parse(new JSONObject()));

            NetworkAdapter networkAdapter = adapterPool.getAdapter(networkModel.name);

            if (networkAdapter != null) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2270, 1), null, placementResult);
                tracker.eventSender.send(event);

                // The fetch carries the exchange reply in vampAuctionResponse and the placement.
                // The exchange fetch listener is attached only when the adapter's canonical name
                // equals the marketplace name.
                FetchOptions.Builder fetchOptionsBuilder = FetchOptions.builder(networkModel.name, adRequest.adType);
                fetchOptionsBuilder.networkInstanceId = networkModel.getPlacementId();
                fetchOptionsBuilder.discardCache = true;
                fetchOptionsBuilder.vampAuctionResponse = exchangeResponse;
                fetchOptionsBuilder.placement = adRequest;
                if (networkAdapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                    fetchOptionsBuilder.exchangeFetchListener = new ExchangeFetchListener(waterfall.mediationRequest, placementResult);
                }
                FetchOptions options = new FetchOptions(fetchOptionsBuilder);

                DisplayOptions.Builder displayOptionsBuilder = new DisplayOptions.Builder(adRequest.adType);
                displayOptionsBuilder.placementName = adRequest.name;
                displayOptionsBuilder.networkModel = networkModel;
                DisplayOptions displayOptions = new DisplayOptions(displayOptionsBuilder);

                Logger.debug(logger.format("processExchangeResponse [" + displayOptions.getAdType() + "]"));
                // The ad network header value is passed as the demand source label for the
                // eventual NetworkResult.
                startNetworkRequest(networkAdapter, networkModel, options, displayOptions, placementResult, auctionResponse, auctionResponse.adNetwork);
            } else {
                // Without the adapter the auction fails immediately, with no fetch attempted.
                AnalyticsTracker.getInstance().trackRequestError(placementResult, "The Marketplace adapter could not be found");
                auctionFuture.setException(new Exception("Exchange adapter is missing"));
            }
        }
    }

    /**
     * Wraps auctionFuture in a timeout for whatever remains of the budget, and onAuctionTimeout
     * runs on the executor when the wrapper finishes. It depends on startTimeMillis already being
     * set; with it still 0, the remaining time would be measured from the epoch and be hugely
     * negative.
     */
    public final void scheduleTimeout(@NonNull PlacementResult placementResult) {
        long millisTillTimeout = getRemainingTimeoutMillis();
        logger.debug("setting timeout for %d millis", millisTillTimeout);
        FutureTimeouts.withTimeout(auctionFuture, executor, millisTillTimeout, TimeUnit.MILLISECONDS)
                .addListener((result, e) -> onAuctionTimeout(placementResult, result, e), executor);
    }

    /**
     * Blocks the calling thread for up to the remaining budget while waiting for the exchange
     * reply, then processes the reply on this thread. The returned future may already be complete
     * (TMN fill, validation failure, timeout) or still pending while an adapter fetch runs.
     */
    public SettableFuture<NetworkResult> runAuction(@NonNull PlacementResult placementResult) {
        // Registered first so endTimeMillis is recorded however the auction ends.
        auctionFuture.addListener(this::recordEndTime, executor);
        Logger.debug(logger.format("go"));
        // Must precede scheduleTimeout and every getRemainingTimeoutMillis call.
        startTimeMillis = System.currentTimeMillis();
        scheduleTimeout(placementResult);

        /*
        PMN
         */

        List<NetworkModel> networkModels = waterfall.fallbackModels;
        // Only fallback models whose adapter is in the pool are considered. A model counts as
        // programmatic when its adapter is a ProgrammaticNetworkAdapter that lists this ad type
        // and whose configuration marks the model's placement id as programmatic.
        Constants.AdType adType = adRequest.adType;

        ArrayList<ProgrammaticNetworkInfo> programmaticNetworks = new ArrayList<>();
        for (NetworkModel networkModel : networkModels) {
            NetworkAdapter networkAdapter = adapterPool.getAdapter(networkModel.name);
            if (networkAdapter != null) {
                boolean isProgrammatic = false;
                if (networkAdapter instanceof ProgrammaticNetworkAdapter) {
                    ProgrammaticNetworkAdapter pmnAdapter = (ProgrammaticNetworkAdapter) networkAdapter;
                    String placementId = networkModel.getPlacementId();
                    boolean supportedAdType = pmnAdapter.getAllProgrammaticAdTypeCapabilities().contains(adType);
                    isProgrammatic = supportedAdType && pmnAdapter.getConfiguration().isProgrammatic(placementId);
                }
                if (isProgrammatic) {
                    // Models without session info are skipped silently. The rest become bidder
                    // entries carrying the app id, placement id, token and instance data for
                    // pmn_bids.
                    ProgrammaticSessionInfo pmnSessionInfo = ((ProgrammaticNetworkAdapter) networkAdapter).getProgrammaticSessionInfo(networkModel);
                    if (pmnSessionInfo != null) {
                        ProgrammaticNetworkInfo info = new ProgrammaticNetworkInfo(
                                networkModel.name,
                                pmnSessionInfo.appId,
                                networkModel.getPlacementId(),
                                pmnSessionInfo.token,
                                networkModel.instanceData);
                        programmaticNetworks.add(info);
                    }
                } else {
                    // Models whose adapter is present but not programmatic for this ad type are
                    // only logged, never added.
                    logger.debug(
                            "NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but does not support it!",
                            networkModel.name,
                            networkAdapter.getInstanceNameResource(),
                            networkModel.getPlacementId(),
                            adType);
                }
            }
        }

        /*
        FMP
         */

        FyberMarketplaceAdapter adapter = (FyberMarketplaceAdapter) adapterPool.getAdapter(Network.FYBERMARKETPLACE.getCanonicalName());
        // The marketplace adapter's bridge supplies the auction parameters read below (APIs,
        // protocols, mimes, the type bitmask) and later the user agent for the request.
        MarketplaceAuctionParameters auctionParameters = adapter.bridge.getAuctionParameters();

        ExchangeRequestParams requestParams = new ExchangeRequestParams(auctionParameters);

        //Client params
        JSONObject clientParams = new JSONObject();
        // Each request section is built in its own try block and attached to requestParams.json as
        // its last step. A JSONException therefore drops only that section's key, and the request
        // is still sent.
        try {
            Integer ageFromBirthdate = UserInfo.getAgeFromBirthdate();
            // Age is sent only when known and non-negative, and gender only for MALE or FEMALE, so
            // unset values are left out.
            if (ageFromBirthdate != null && ageFromBirthdate.intValue() >= 0) {
                clientParams.put("age", ageFromBirthdate);
            }
            Gender gender = UserInfo.getGender();
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                clientParams.put("gender", gender.code);
            }
            // A system property can inject a distributor id; an empty or unset property adds
            // nothing.
            String distributorId = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            if (!TextUtils.isEmpty(distributorId)) {
                clientParams.put("distributor_id", distributorId);
            }
            clientParams.put("bundle_id", requestParams.deviceInfo.getBundleId());
            clientParams.put("android_advertising_id", requestParams.deviceInfo.getAdvertisingId());
            JSONObject privacyParams = new JSONObject();
            SharedPreferences privacyPreferences = contextRef.getApp().getSharedPreferences("fairbid.privacy", 0);
            // Consent is true only when the stored int is exactly 1; the default of -1 for a
            // missing entry, or any other value, sends false. The consent and US privacy strings
            // are added only when stored.
            privacyParams.put("gdpr_privacy_consent", privacyPreferences.getInt("gdpr_consent", -1) == 1);
            String gdprConsentString = privacyPreferences.getString("gdpr_consent_string", null);
            if (gdprConsentString != null) {
                privacyParams.put("gdpr_consent_string", gdprConsentString);
            }
            String usPrivacyString = privacyPreferences.getString("iab_us_privacy_string", null);
            if (usPrivacyString != null) {
                privacyParams.put("us_privacy", usPrivacyString);
            }
            // booleanValue() unboxes, so isLimitTrackingEnabled must return non-null here.
            privacyParams.put("do_not_track", requestParams.deviceInfo.isLimitTrackingEnabled().booleanValue());
            clientParams.put("privacy", privacyParams);
            String rawUserId = UserInfo.getRawUserId();
            if (!TextUtils.isEmpty(rawUserId)) {
                clientParams.put("publisher_supplied_user_id", rawUserId);
            }
            requestParams.json.put("client_params", clientParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        //SDK params
        JSONObject sdkParams = new JSONObject();
        try {
            // Each capability list becomes a JSON array only when the parameters return one, and a
            // null list leaves its key out. NumberFormatException is caught here alongside
            // JSONException.
            List<Integer> supportedApis = requestParams.auctionParameters.getSupportedApis();
            if (supportedApis != null) {
                JSONArray array = new JSONArray();
                for (Integer api : supportedApis) {
                    array.put(api);
                }
                sdkParams.put("api", array);
            }
            List<Integer> supportedProtocols = requestParams.auctionParameters.getSupportedProtocols();
            if (supportedProtocols != null) {
                JSONArray array = new JSONArray();
                for (Integer protocol : supportedProtocols) {
                    array.put(protocol);
                }
                sdkParams.put("protocols", array);
            }
            List<String> supportedMimes = requestParams.auctionParameters.getSupportedMimes();
            if (supportedMimes != null) {
                JSONArray array = new JSONArray();
                for (String mime : supportedMimes) {
                    array.put(mime);
                }
                sdkParams.put("mimes", array);
            }
            requestParams.json.put("sdk_params", sdkParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting sdk params to json", e);
        }

        //Device params
        JSONObject deviceParams = new JSONObject();
        try {
            // Device size, language and model come from deviceInfo, and input_languages is left
            // out when the list is null.
            deviceParams.put("height", requestParams.deviceInfo.getHeight());
            deviceParams.put("width", requestParams.deviceInfo.getWidth());
            deviceParams.put("language", requestParams.deviceInfo.getLanguage());
            deviceParams.put("device_model", requestParams.deviceInfo.getDeviceModel());
            List<String> inputLanguages = requestParams.deviceInfo.getInputLanguages();
            if (inputLanguages != null) {
                JSONArray array = new JSONArray();
                for (String language : inputLanguages) {
                    array.put(language);
                }
                deviceParams.put("input_languages", array);
            }
            requestParams.json.put("device_params", deviceParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting device params to json", e);
        }

        //Location params
        JSONObject locationParams = new JSONObject();
        try {
            // Location fields are copied from deviceInfo without presence checks. org.json's put
            // removes a key when given a null value, so any null value is simply absent from the
            // request.
            locationParams.put("mobile_country_code", requestParams.deviceInfo.getMobileCountryCode());
            locationParams.put("mobile_network_code", requestParams.deviceInfo.getMobileNetworkCode());
            locationParams.put("network", requestParams.deviceInfo.getNetwork());
            locationParams.put("latitude_longitude", requestParams.deviceInfo.getLatitudeLongitude());
            locationParams.put("vertical_accuracy", requestParams.deviceInfo.getVerticalAccuracy());
            locationParams.put("horizontal_accuracy", requestParams.deviceInfo.getHorizontalAccuracy());
            locationParams.put("time_accuracy", requestParams.deviceInfo.getTimeAccuracy());
            locationParams.put("carrier", requestParams.deviceInfo.getCarrier());
            requestParams.json.put("location_params", locationParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting location params to json", e);
        }

        //Request params
        JSONObject requestInfoParams = new JSONObject();
        try {
            // demand_test_ad is set when the pmnTestMode property equals PMN_ENABLED; testMode
            // below can also set it.
            if (TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"),
                    "PMN_ENABLED")) {
                requestInfoParams.put("demand_test_ad", true);
            }
            requestInfoParams.put("version", "2.2.0-fairbid-3.3.0");
            // secure is 1 when cleartext traffic is not permitted and 0 otherwise.
            requestInfoParams.put("secure", !FairBidHttpUtils.isCleartextPermitted() ? 1 : 0);
            requestInfoParams.put("supported_types_bitwise", requestParams.auctionParameters.getSupportedTypesBitwise());
            requestParams.json.put("request_params", requestInfoParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        //Unit Params
        int adRequestId = adRequest.id;
        // placement_id takes adRequest.id and unit_id takes placement.id, matching the roles of
        // those two fields.
        int unitId = placement.id;
        JSONObject unitParams = new JSONObject();
        try {
            unitParams.put("app_version", requestParams.deviceInfo.getAppVersion());
            unitParams.put("placement_id", adRequestId);
            unitParams.put("unit_id", unitId);
            requestParams.json.put("unit_params", unitParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting unit params to json", e);
        }

        //Mediation auction data
        Map<String, Object> params = exchangeParams;
        // mediation_bids comes from the local placement result, and pmn_bids from the programmatic
        // list gathered at the top.
        JSONObject auctionData = new JSONObject();
        try {
            auctionData.put("mediation_bids", requestParams.getMediationBids(placementResult));
            auctionData.put("pmn_bids", requestParams.getProgrammaticBids(programmaticNetworks));
            auctionData.put("exchange_data", new JSONObject(params));
            requestParams.json.put("mediation_auction_data", auctionData);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation auction data to json", e);
        }

        // testMode forces demand_test_ad into request_params, reusing the existing object so the
        // other request fields are kept.
        if (testMode) {
            try {
                JSONObject testRequestParams = (JSONObject) requestParams.json.get("request_params");
                if (testRequestParams == null) {
                    testRequestParams = new JSONObject();
                }
                testRequestParams.put("demand_test_ad", true);
                requestParams.json.put("request_params", testRequestParams);
            } catch (JSONException e) {
                Logger.error("ExchangeRequestParams - Error when converting request params to json", e);
            }
        }

        JsonPostBodyProvider exchangePostBodyProvider = new JsonPostBodyProvider(requestParams.json);
        // The endpoint property, when set and non-empty, replaces the AdUnit's exchange URL.
        String endpoint = System.getProperty("fairbid.exchange.endpoint");
        if (TextUtils.isEmpty(endpoint)) {
            endpoint = placement.exchangeUrl;
        }

        ExchangeResponseHandler exchangeResponseHandler;
        // The handler completes this separate future with the reply or an error, and its
        // statusCode and exception fields are read in the failure branch below.
        SettableFuture<ExchangeResponse> responseSettableFuture = SettableFuture.create();
        exchangeResponseHandler = new ExchangeResponseHandler(responseSettableFuture);
        Logger.debug("Requesting " + adRequest.adType.toString().toLowerCase(Locale.ENGLISH) + " from Fyber Marketplace - "
                + endpoint);

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        AnalyticsEvent requestEvent = tracker.withNetworkParams(tracker.eventFactory.createEvent(2240, 1), null, placementResult);
        tracker.eventSender.send(requestEvent);

        DefaultUserAgentProvider defaultUserAgentProvider = new DefaultUserAgentProvider(adapter.bridge);
        // The request is triggered on the executor while this thread goes on to wait on
        // responseSettableFuture.
        HttpClient.createHttpConnectionBuilder(endpoint)
                .withResponseHandler(exchangeResponseHandler)
                .withPostBodyProvider(exchangePostBodyProvider)
                .withUserAgentProvider(defaultUserAgentProvider)
                .build()
                .trigger(executor);

        try {
            // The wait uses what is left of the budget, not the full timeoutMillis. For example,
            // with a 3000 ms budget and 400 ms already spent gathering bidders and building JSON,
            // it waits at most 2600 ms.
            ExchangeResponse response = responseSettableFuture.get(
                    getRemainingTimeoutMillis(), TimeUnit.MILLISECONDS);
            // A null reply skips processing and leaves auctionFuture to the timeout watchdog.
            if (response != null) {
                logger.debug("Request success - returned response - %s", response.body.toString());
                processAuctionResponse(response, placementResult);
            }
        } catch (TimeoutException e) {
            Logger.debug(
                    logger.format("Auction request timed out"));
            // Timeout analytics are sent only when this setException call returns true;
            // onAuctionTimeout uses the same check.
            if (auctionFuture.setException(e)) {
                AnalyticsTracker.getInstance().trackAuctionTimeout(placementResult);
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("Auction - exception performing the request %s", e.getLocalizedMessage());
            // HTTP 204 marks an exchange no-fill, so a no-fill event is sent before the future
            // fails.
            if (exchangeResponseHandler.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.automation("Auction finished with no fill for " + placementResult.placement.adType);
                AnalyticsTracker noFillTracker = AnalyticsTracker.getInstance();
                AnalyticsEvent noFillEvent = noFillTracker.withNetworkParams(noFillTracker.eventFactory.createEvent(2259, 1), null, placementResult);
                noFillTracker.eventSender.send(noFillEvent);
            }

            // Network-response analytics follow only when setException returns true and the
            // handler saw a non-2xx status or an exception. A 204 is 2xx with no exception, so it
            // yields only the no-fill event, while a 500, for example, is also reported here.
            boolean taskPostponed = auctionFuture.setException(e);
            if (taskPostponed) {
                int statusCode = exchangeResponseHandler.statusCode;
                boolean successfulResponse = statusCode >= 200 && statusCode < 300
                        && exchangeResponseHandler.exception == null;
                if (!successfulResponse) {
                    AnalyticsTracker.getInstance().trackNetworkResponse(exchangeResponseHandler, placementResult);
                }
            }
        }

        // Returned whether or not it is complete yet.
        return auctionFuture;
    }

    /**
     * Listener on auctionFuture that ignores the outcome and only stamps the end time.
     */
    private void recordEndTime(NetworkResult result, Throwable throwable) {
        endTimeMillis = System.currentTimeMillis();
    }

    /**
     * Runs when the timeout wrapper finishes. Any throwable, not only a timeout, is turned into a
     * TimeoutException on auctionFuture, and analytics are sent only when that setException
     * returns true. A null throwable does nothing.
     */
    private void onAuctionTimeout(PlacementResult placementResult,
                                  NetworkResult result,
                                  Throwable throwable) {
        if (throwable != null) {
            TimeoutException timeoutException =
                    new TimeoutException("Auction timeout - " + throwable);
            if (auctionFuture.setException(timeoutException)) {
                AnalyticsTracker.getInstance().trackAuctionTimeout(placementResult);
            }
        }
    }

    /**
     * Resolves the programmatic winner. The adapter is looked up by the PMN id from the ad, and
     * the model is the first fallback model whose name equals that adapter's canonical name. Both
     * must exist, or the auction fails with analytics and no fetch.
     */
    public final void processProgrammaticResponse(@NonNull PMNAd pmnAd,
                                                  PlacementResult placementResult,
                                                  AuctionResponse auctionResponse) {
        Logger.debug(logger.format("processProgrammaticResponse called for : [" + pmnAd + "]"));
        String pmnId = pmnAd.getPmnId();

        NetworkAdapter networkAdapter = adapterPool.getAdapter(pmnId);
        if (networkAdapter instanceof ProgrammaticNetworkAdapter) {
            ProgrammaticNetworkAdapter pmnAdapter = (ProgrammaticNetworkAdapter) networkAdapter;
            final String networkName = pmnAdapter.getCanonicalName();

            NetworkModel networkModel = null;
            for (int i = 0, size = waterfall.fallbackModels.size(); i < size; i++) {
                NetworkModel adapterModel = waterfall.fallbackModels.get(i);
                if (networkName.equals(adapterModel.name)) {
                    networkModel = adapterModel;
                    break;
                }
            }

            if (networkModel == null) {
                AnalyticsTracker.getInstance().trackFailure(placementResult, "The waterfall doesn't contain this network as a programmatic one");
                Logger.debug(logger.format("There was an issue retrieving the proper network configuration from the waterfall"));
                auctionFuture.setException(new Exception("There was an issue retrieving the proper network configuration from the waterfall"));
                return;
            }

            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            AnalyticsEvent event = tracker.withNetworkParams(tracker.eventFactory.createEvent(2260, 1), networkModel, placementResult);
            tracker.eventSender.send(event);

            // Unlike the marketplace path, the model comes from the waterfall, and the fetch
            // carries the PMNAd, which NetworkFetchTask uses to tell programmatic fetches from
            // marketplace ones.
            FetchOptions.Builder fetchOptionsBuilder = FetchOptions.builder(networkModel.name, adRequest.adType);
            fetchOptionsBuilder.networkInstanceId = networkModel.getPlacementId();
            fetchOptionsBuilder.discardCache = true;
            fetchOptionsBuilder.pmnAd = pmnAd;
            fetchOptionsBuilder.placement = adRequest;
            FetchOptions options = new FetchOptions(fetchOptionsBuilder);

            DisplayOptions.Builder displayOptionsBuilder = new DisplayOptions.Builder(adRequest.adType);
            displayOptionsBuilder.placementName = adRequest.name;
            displayOptionsBuilder.networkModel = networkModel;
            DisplayOptions displayOptions = new DisplayOptions(displayOptionsBuilder);

            Logger.debug(logger.format("processExchangeAdResponseProgrammatic success for network: " + pmnId +
                    " [" + displayOptions.getAdType() + "]"));

            // The demand source is the adapter's marketing name followed by " bidder".
            startNetworkRequest(networkAdapter, networkModel, options, displayOptions, placementResult, auctionResponse, networkAdapter.getMarketingName() + " bidder");
        } else {
            AnalyticsTracker.getInstance().trackFailure(placementResult, "The programmatic adapter could not be found");
            String errMessage = "processExchangeAdResponseProgrammatic cannot find PMN adapter for " + pmnId;
            Logger.debug(logger.format(errMessage));
            auctionFuture.setException(new Exception(errMessage));
        }
    }

    /**
     * Single hand-off point for both fetch paths. It only builds a NetworkFetchTask with this
     * agent, the pause signal and the executor, and runs it; the task and its completion handler
     * then set auctionFuture.
     */
    public final void startNetworkRequest(@NonNull final NetworkAdapter networkAdapter,
                                          NetworkModel networkModel,
                                          @NonNull final FetchOptions fetchOptions,
                                          DisplayOptions displayOptions,
                                          final PlacementResult placementResult,
                                          AuctionResponse auctionResponse,
                                          @Nullable String demandSource) {
        Logger.debug(logger.format("startNetworkRequest called for adapter: " + networkAdapter.getCanonicalName() + "[" + fetchOptions.getAdType() + "]"));
        new NetworkFetchTask(
                this,
                pauseSignal,
                executor,
                networkAdapter,
                fetchOptions,
                networkModel,
                placementResult,
                displayOptions,
                auctionResponse,
                demandSource).run();
    }

    /**
     * The deadline is startTimeMillis + timeoutMillis. For example, start 10,000, timeout 3,000
     * and now 11,200 give 1,800 ms. The result reaches zero or goes negative once the deadline
     * passes and is not clamped.
     */
    public final long getRemainingTimeoutMillis() {
        long endTime = startTimeMillis + timeoutMillis;
        long currentTime = System.currentTimeMillis();
        return endTime - currentTime;
    }
}
