/*
 * Stand-in for the Verizon Ads SDK's Configuration, for builds and tests without the real SDK:
 * nothing is configured, so every lookup answers its default.
 */
package com.verizon.ads;

public class Configuration {
    public static String getString(String domain, String key, String defaultValue) {
        return defaultValue;
    }
}
