package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import app.config.JsonUtils;
import app.mediation.parser.FrequencyCap;

/**
 * One network instance of a waterfall (or the exchange's synthetic marketplace instance): its
 * network, ids, price, limits and settings.
 */
public class NetworkModel {
    /**
     * Canonical network name.
     */
    public final String name;
    /**
     * Instance id.
     */
    public final int id;
    public final Type type;
    public final Map<String, Object> instanceData;
    /**
     * Frequency limits of this instance.
     */
    public final List<FrequencyCap> frequencyCaps;
    public final int adUnitId;
    public final double price;
    public final String placementId;
    /**
     * The waterfall entry's own settings, falling back to the network's ad-type settings.
     */
    public final JsonUtils settings;

    /**
     * Lists and maps are stored as passed, not copied, so later changes by the caller show
     * through.
     */
    public NetworkModel(String network, int id, Type type, int adUnitId, String placementId,
                        List<FrequencyCap> frequencyCaps, Map<String, Object> instanceData,
                        double price, JsonUtils settings) {
        this.name = network;
        this.id = id;
        this.type = type;
        this.adUnitId = adUnitId;
        this.placementId = placementId;
        this.frequencyCaps = frequencyCaps;
        this.instanceData = instanceData;
        this.price = price;
        this.settings = settings;
    }

    @NonNull
    public String getPlacementId() {
        // A null placement id reads as "", so callers and toString always get a non-null string.
        return placementId == null ? "" : placementId;
    }

    /**
     * The fetch timeout of this entry in seconds, from the "timeout" setting (10 when unset).
     */
    public int getTimeoutSeconds() {
        return settings.get("timeout", 10);
    }

    public boolean isProgrammatic() {
        // Only PROGRAMMATIC_MEDIATION counts. Marketplace instances return false.
        return type == Type.PROGRAMMATIC_MEDIATION;
    }

    @Override
    public String toString() {
        return "+-- " + name + " (id: " + id + ", instance: " + getPlacementId() + ", type: " + type
                + ", price: " + price + ")";
    }

    /**
     * How the instance is bought. FYBER_MARKET_PLACE must stay last: only the first two expose
     * their placement id in impression data.
     */
    public enum Type {
        TRADITIONAL_MEDIATION,
        PROGRAMMATIC_MEDIATION,
        FYBER_MARKET_PLACE
    }
}
