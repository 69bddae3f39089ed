package com.fyber.fairbid.mediation.adapter;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adtype.registry.AdTypeRegistry;

/**
 * The configuration of one network from the mediation configuration's "networks" array: its
 * credentials are the string values of the entry's "configuration" object (e.g. "sdk_key",
 * "app_id"), next to the per-ad-type sections, and its placement ids come from the waterfalls.
 */
public class AdapterConfiguration {
    public final String name;
    @NonNull
    public final JSONObject configuration;
    @NonNull
    public final AdTypeRegistry placementIds;

    public AdapterConfiguration(String name, @Nullable JSONObject configuration, @Nullable AdTypeRegistry placementIds) {
        this.name = name;
        // A missing "configuration" object becomes an empty one, so getValue returns null for
        // every key instead of failing.
        this.configuration = configuration == null ? new JSONObject() : configuration;
        this.placementIds = placementIds == null ? new AdTypeRegistry() : placementIds;
    }

    /**
     * One configuration per network entry with a non-empty name.
     */
    @NonNull
    public static List<AdapterConfiguration> fromJsonArray(@Nullable JSONArray networks, Map<String, AdTypeRegistry> registries) {
        // A null array gives an immutable empty list. Callers must not add to it.
        if (networks == null) {
            return Collections.emptyList();
        }
        List<AdapterConfiguration> configurations = new ArrayList<>();
        for (int i = 0; i < networks.length(); i++) {
            // Elements that are not objects are skipped, and so are entries whose name is missing
            // or empty.
            JSONObject network = networks.optJSONObject(i);
            if (network != null) {
                String name = network.optString("name");
                if (!TextUtils.isEmpty(name)) {
                    // The map must not be null. A network with no entry in it gets null here, and
                    // the constructor turns that into an empty registry.
                    configurations.add(new AdapterConfiguration(name, network.optJSONObject("configuration"), registries.get(name)));
                }
            }
        }
        return configurations;
    }

    public String getName() {
        return name;
    }

    /**
     * The credential under the key, or null when there is none.
     */
    @Nullable
    public String getValue(String key) {
        Object value = configuration.opt(key);
        // Nested objects, arrays and JSON null are not credentials. Numbers and booleans come back
        // as text, e.g. 42 as "42".
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray) {
            return null;
        }
        return String.valueOf(value);
    }

    @NonNull
    public AdTypeRegistry getPlacementIds() {
        return placementIds;
    }

    /**
     * Whether the network's placement id is bought programmatically.
     */
    public boolean isProgrammatic(String placementId) {
        return getPlacementIds().pendingNetworks.contains(placementId);
    }

    @Override
    public String toString() {
        return "AdapterConfiguration{name='" + name + "'}";
    }
}
