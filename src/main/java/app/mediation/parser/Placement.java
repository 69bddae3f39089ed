/*
 * Turns a JSON array of placement objects into Placement records keyed by numeric id, and also
 * models one such placement. parsePlacements builds a per-ad-type config map once. It then reads
 * each object's name, id, type, frequency limits and ad units, passing the type's config to
 * AdUnit.parseList. Any refresh interval is raised to at least 15. EMPTY is a sentinel with id -1,
 * no caps and no ad units.
 */
package app.mediation.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AdConfigProvider;
import app.config.AdTypeConfig;
import app.config.FallbackConfigProvider;
import app.config.FullscreenConfiguration;

public class Placement {
    /**
     * Sentinel placement with an empty name, id -1, UNKNOWN type, no caps or ad units, fallback on
     * and a refresh interval of -1.
     */
    public static final Placement EMPTY = new Placement(
            "",
            -1,
            Constants.AdType.UNKNOWN,
            Collections.<FrequencyCap>emptyList(),
            Collections.<AdUnit>emptyList(),
            true,
            -1
    );

    public final String name;
    public final int id;
    public final Constants.AdType adType;
    public final List<FrequencyCap> cappingRules;
    public final List<AdUnit> adUnits;
    public final boolean mediationFallback;
    /**
     * parsePlacements stores -1 when no interval was given, otherwise a value of 15 or more.
     */
    public final int bannerRefreshInterval;

    public Placement(@NonNull String name,
                     int id,
                     Constants.AdType adType,
                     @NonNull List<FrequencyCap> cappingRules,
                     @NonNull List<AdUnit> adUnits,
                     boolean mediationFallback,
                     int bannerRefreshInterval) {
        // The name is trimmed, so " top " is stored as "top"; a null name throws here because trim
        // is called without a check.
        this.name = name.trim();
        this.id = id;
        this.adType = adType;
        // Both lists are stored as given, so a caller that later changes them changes this
        // placement too.
        this.cappingRules = cappingRules;
        this.adUnits = adUnits;
        this.mediationFallback = mediationFallback;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    /**
     * Returns AdUnit.EMPTY rather than null when there are no ad units, so callers can read fields
     * without a null check.
     */
    public app.mediation.parser.AdUnit getFirstAdUnit() {
        if (!adUnits.isEmpty()) {
            return adUnits.get(0);
        } else {
            return AdUnit.EMPTY;
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Placement{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", adType=" + adType +
                ", cappingRules=" + cappingRules +
                ", adUnits=" + adUnits +
                ", mediationFallback=" + mediationFallback +
                ", bannerRefreshInterval=" + bannerRefreshInterval +
                '}';
    }

    @NonNull
    public static Map<Integer, Placement> parsePlacements(@Nullable JSONArray jsonArray,
                                                   @NonNull AdConfigProvider adConfigProvider,
                                                   @NonNull FallbackConfigProvider fallbackConfigProvider) {
        // no placements response in json
        if (jsonArray == null) {
            // Collections.emptyMap is immutable, so a caller that tries to add to the result gets
            // UnsupportedOperationException.
            return Collections.emptyMap();
        }

        Map<Integer, Placement> allPlacements = new HashMap<>();

        int size = jsonArray.length();

        // Configs are looked up once before the loop; UNKNOWN reuses the interstitial config, so
        // an unrecognised type string still gets one.
        final EnumMap<Constants.AdType, AdTypeConfig> adTypeConfigs =
                new EnumMap<>(Constants.AdType.class);
        adTypeConfigs.put(Constants.AdType.BANNER, adConfigProvider.getBannerConfig());
        adTypeConfigs.put(Constants.AdType.INTERSTITIAL, adConfigProvider.getInterstitialConfig());
        // The rewarded config is fetched by key and cast, so a stored config of another class
        // throws ClassCastException here.
        adTypeConfigs.put(Constants.AdType.REWARDED,
                (FullscreenConfiguration) adConfigProvider.getConfig("rewarded", null));
        adTypeConfigs.put(Constants.AdType.UNKNOWN, adConfigProvider.getInterstitialConfig());

        for (int i = 0; i < size; i++) {
            // Elements that are not JSON objects come back null and are skipped.
            JSONObject placement = jsonArray.optJSONObject(i);
            if (null != placement) {
                String name = placement.optString("name");
                // optInt gives 0 when "id" is missing or not numeric, so all such placements share
                // key 0.
                int id = placement.optInt("id");
                String typeStr = placement.optString("type");
                Constants.AdType type = Constants.AdType.fromPlacementType(typeStr);

                List<FrequencyCap> freqCaps = FrequencyCapParser.parse(
                        placement.optJSONArray("frequency_limits"), 0);

                List<AdUnit> adUnits = AdUnit.parseList(
                        placement.optJSONArray("ad_units"),
                        type,
                        adTypeConfigs.get(type),
                        fallbackConfigProvider);

                // Fallback defaults to true when the key is absent.
                boolean mediationFallback = placement.optBoolean("mediation_fallback", true);
                JSONObject refresh = placement.optJSONObject("refresh");
                int refreshInterval = -1;
                // With an interval of 5 the stored value is 15, and 30 stays 30. A non-numeric
                // interval reads as 0 and becomes 15. A refresh object without "interval" leaves
                // -1.
                if (refresh != null && refresh.has("interval")) {
                    refreshInterval = refresh.optInt("interval");
                    refreshInterval = Math.max(refreshInterval, 15);
                }

                // A later placement with the same id replaces the earlier entry in the map.
                allPlacements.put(id, new Placement(name,
                        id,
                        type,
                        freqCaps,
                        adUnits,
                        mediationFallback,
                        refreshInterval));

            }
        }

        return allPlacements;
    }

}
