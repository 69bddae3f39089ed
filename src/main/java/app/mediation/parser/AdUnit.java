/*
 * Models one parsed ad unit and builds lists of them from a JSON array. parseList skips entries
 * that are not objects, copies the raw "tta" and "auction_timeout" values into a fresh
 * AdUnitConfiguration, layers the ad type's defaults over them, and hands the "waterfall" array to
 * parseWaterfall along with the unit's id. parseWaterfall builds one NetworkModel per object
 * entry, taking its settings from the entry with defaults from that network's configuration for
 * the same ad type. Fields are final once constructed, and the two getters read timing values back
 * out of settings with fixed fallbacks.
 */
package app.mediation.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AdTypeConfig;
import app.config.AdTypeConfiguration;
import app.config.AdUnitConfiguration;
import app.config.FallbackConfigProvider;
import app.config.JsonUtils;
import app.config.NetworkConfiguration;
import app.util.AdapterUtils;

/**
 * Contains configuration for an ad unit referred to by the given ID.
 *
 * @see Placement
 */
public final class AdUnit {

    /**
     * Sentinel with id -1; a parsed unit without an "id" gets 0 from optInt, so parsing never
     * produces -1. Its two lists are immutable empty lists.
     */
    public static final AdUnit EMPTY = new AdUnit("", -1, Collections.emptyList(), Collections.emptyList(), "", 0, AdUnitConfiguration.DEFAULT);

    public final String name;

    public final int id;

    public final List<FrequencyCap> frequencyLimits;

    /**
     * Holds the immutable empty list when the JSON had no "waterfall" array, so callers must not
     * add to it.
     */
    public final List<NetworkModel> waterfall;

    /**
     * Empty when "exchange_url" is missing, because optString returns an empty string;
     * MediationResponseParser.runAuction skips the auction for an empty URL.
     */
    public final String exchangeUrl;

    /**
     * Read from "fill_cooldown_time", defaulting to 0.
     */
    public final int fillCooldownTime;

    public final AdUnitConfiguration settings;

    public AdUnit(@NonNull String name, int id,
           @NonNull List<FrequencyCap> frequencyLimits,
           @NonNull List<NetworkModel> waterfall,
           @NonNull String exchangeUrl, int fillCooldownTime,
           AdUnitConfiguration config) {
        this.name = name;
        this.id = id;
        this.frequencyLimits = frequencyLimits;
        this.waterfall = waterfall;
        this.exchangeUrl = exchangeUrl;
        this.fillCooldownTime = fillCooldownTime;
        this.settings = config;
    }

    /**
     * runAuction multiplies this by 1000 before handing it to AuctionAgent, so the fallback 10
     * becomes 10000.
     */
    public int getAuctionTimeout() {
        return settings.get("auction_timeout", 10);
    }

    /**
     * Reported as the "tta" custom parameter on each auction result event; settings.get falls back
     * to 60.
     */
    public int getTimeToAd() {
        return settings.get("tta", 60);
    }

    @NonNull
    public static List<AdUnit> parseList(@Nullable JSONArray json, Constants.AdType adType,
                                  @NonNull AdTypeConfig adTypeConfiguration, @NonNull FallbackConfigProvider networkConfiguration) {
        // A missing array gives the immutable empty list rather than a new ArrayList.
        if (json == null) {
            return Collections.emptyList();
        }

        List<AdUnit> units = new ArrayList<>();
        int length = json.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = json.optJSONObject(i);
            // Non-object entries are dropped without logging, so the result can be shorter than
            // the array.
            if (obj != null) {
                String name = obj.optString("name");
                int id = obj.optInt("id");
                AdUnitConfiguration settings = new AdUnitConfiguration();
                // opt yields null for a missing key and the null is still put, so both keys exist
                // in values even when the JSON left them out.
                Object tta = obj.opt("tta");
                settings.values.put("tta", tta);
                Object auctionTimeout = obj.opt("auction_timeout");
                settings.values.put("auction_timeout", auctionTimeout);

                // A failure here is only logged; the unit is still built with the values read
                // above.
                try {
                    settings.applyDefaults(adTypeConfiguration);
                } catch (AdTypeConfiguration.ConfigurationException e) {
                    Logger.error("Default values for this adunit will not be provided by the global configurations object");
                }
                List<FrequencyCap> limits = FrequencyCapParser.parse(obj.optJSONArray("frequency_limits"), 1);

                // Passing the unit id lets each NetworkModel record which ad unit it belongs to.
                List<NetworkModel> waterfall = parseWaterfall(obj.optJSONArray("waterfall"), adType, networkConfiguration, id);

                String exchangeUrl = obj.optString("exchange_url");
                // A missing "fill_cooldown_time" gives 0.
                int fillCooldownTime = obj.optInt("fill_cooldown_time", 0);
                units.add(new AdUnit(name, id, limits, waterfall, exchangeUrl, fillCooldownTime, settings));
            }
        }

        return units;
    }

    @NonNull
    private static List<NetworkModel> parseWaterfall(@Nullable JSONArray json, Constants.AdType adType,
                                                    @NonNull FallbackConfigProvider networkConfiguration, int adUnitId) {
        if (null == json) {
            return Collections.emptyList();
        }

        List<NetworkModel> networks = new ArrayList<>();
        int length = json.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = json.optJSONObject(i);
            if (obj != null) {
                String network = obj.optString("network");
                int id = obj.optInt("id");
                String placementId = obj.optString("placement_id");
                // A missing "programmatic" flag reads as false, which selects traditional
                // mediation.
                NetworkModel.Type networkType = obj.optBoolean("programmatic")
                        ? NetworkModel.Type.PROGRAMMATIC_MEDIATION
                        : NetworkModel.Type.TRADITIONAL_MEDIATION;
                // A missing price becomes 0.0.
                double price = obj.optDouble("pricing_value", 0.0);
                List<FrequencyCap> limits = FrequencyCapParser.parse(obj.optJSONArray("frequency_limits"), 2);
                Map<String, Object> instanceData = AdapterUtils.parseMap(obj.optJSONObject("instance_data"));
                // Settings are parsed from the whole waterfall entry, not from a nested object.
                JsonUtils settings = JsonUtils.parse(obj);
                try {
                    FallbackConfigProvider provider = networkConfiguration;
                    // Defaults come from the network named in this entry, narrowed to this call's
                    // ad type; a ConfigurationException anywhere in these steps leaves the model
                    // without them but it is still added.
                    NetworkConfiguration config = provider.getNetworkConfiguration(network, provider.defaults);
                    AdTypeConfiguration atConfig = config.getAdTypeConfiguration(adType);
                    settings.applyDefaults(atConfig);

                } catch (AdTypeConfiguration.ConfigurationException e) {
                    Logger.format("Default values for this network model - %s instance %s -  will not be provided by the ad unit configurations object", network, placementId);
                }
                networks.add(new NetworkModel(network, id, networkType, adUnitId, placementId, limits, instanceData, price, settings));
            }
        }
        return networks;
    }

}
