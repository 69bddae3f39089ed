/*
 * Stand-in for the Unity Ads SDK's MetaData, for builds and tests without the real SDK: commit
 * copies the values set into the static map `committed`, so a test can see what reached the SDK
 * (e.g. "gdpr.consent").
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    public static final Map<String, Object> committed = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        committed.putAll(values);
    }
}
