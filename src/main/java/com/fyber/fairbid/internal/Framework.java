package com.fyber.fairbid.internal;

/**
 * Set by plugin wrappers (e.g. "unity3d", "air", "cordova"); null for native apps.
 */
public final class Framework {

    /**
     * These are plain static fields, neither volatile nor synchronized, and they stay null until a
     * wrapper sets them.
     */
    public static String framework;
    public static String frameworkVersion;
    public static String pluginVersion;

    private Framework() {
    }
}
