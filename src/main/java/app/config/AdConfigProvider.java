/*
 * A plain map lookup by section key. The typed getters cast whatever is stored and return null
 * when the key is absent.
 */
package app.config;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK-wide configuration sections keyed "interstitial", "rewarded", "banner" and "events".
 */
public class AdConfigProvider {

    public final Map<String, AdTypeConfiguration> values = new HashMap<>();

    public BannerConfiguration getBannerConfig() {
        // Throws ClassCastException if the "banner" entry holds an AdTypeConfiguration of another
        // subclass.
        return (BannerConfiguration) values.get("banner");
    }

    public FullscreenConfiguration getInterstitialConfig() {
        return (FullscreenConfiguration) values.get("interstitial");
    }

    public AdTypeConfiguration getConfig(String key, AdTypeConfiguration defaultValue) {
        AdTypeConfiguration config = values.get(key);
        // Also returns the default when the key is present but mapped to null.
        return config != null ? config : defaultValue;
    }
}
