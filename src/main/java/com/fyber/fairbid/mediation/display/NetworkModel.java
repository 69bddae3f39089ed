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
    public final String a;
    /**
     * Instance id.
     */
    public final int b;
    public final a_2 c;
    /**
     * Instance data.
     */
    public final Map<String, Object> d;
    /**
     * Frequency limits of this instance.
     */
    public final List<FrequencyCap> e;
    /**
     * Ad unit id.
     */
    public final int h;
    /**
     * Price.
     */
    public final double i;
    public final String placementId;
    /**
     * The waterfall entry's own settings, falling back to the network's ad-type settings.
     */
    public final JsonUtils settings;

    public NetworkModel(String network, int id, a_2 type, int adUnitId, String placementId,
                        List<FrequencyCap> frequencyCaps, Map<String, Object> instanceData,
                        double price, JsonUtils settings) {
        this.a = network;
        this.b = id;
        this.c = type;
        this.h = adUnitId;
        this.placementId = placementId;
        this.e = frequencyCaps;
        this.d = instanceData;
        this.i = price;
        this.settings = settings;
    }

    @NonNull
    public String getPlacementId() {
        return placementId == null ? "" : placementId;
    }

    /**
     * The fetch timeout of this entry in seconds, from the "timeout" setting (10 when unset).
     */
    public int a() {
        return settings.get("timeout", 10);
    }

    public boolean b() {
        return c == a_2.PROGRAMMATIC_MEDIATION;
    }

    @Override
    public String toString() {
        return "+-- " + a + " (id: " + b + ", instance: " + getPlacementId() + ", type: " + c
                + ", price: " + i + ")";
    }

    /**
     * How the instance is bought. FYBER_MARKET_PLACE must stay last: only the first two expose
     * their placement id in impression data.
     */
    public enum a_2 {
        TRADITIONAL_MEDIATION,
        PROGRAMMATIC_MEDIATION,
        FYBER_MARKET_PLACE
    }
}
