/*
 * parse creates the three sections. applyDefaults must run afterwards to link them to the SDK
 * sections. Until then, a key missing from a network section gives the caller's default directly.
 */
package app.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Configuration of one network: an "interstitial", "rewarded" and "banner" section (empty when
 * absent), each falling back to the SDK section of the same key.
 */
public class NetworkConfiguration {

    private static final String[] SECTIONS = {"interstitial", "rewarded", "banner"};

    public final Map<String, AdTypeConfiguration> sections = new HashMap<>();

    /**
     * Accepts null and returns a configuration whose three sections are all empty.
     */
    @NonNull
    public static NetworkConfiguration parse(@Nullable JSONObject configuration) {
        NetworkConfiguration networkConfiguration = new NetworkConfiguration();
        for (String key : SECTIONS) {
            // optJSONObject gives null for a missing key or a non-object value, so either case
            // produces an empty section.
            JSONObject section = configuration != null ? configuration.optJSONObject(key) : null;
            networkConfiguration.sections.put(key, new AdTypeConfiguration(section));
        }
        return networkConfiguration;
    }

    public void applyDefaults(AdConfigProvider sdk) throws AdTypeConfiguration.ConfigurationException {
        for (String key : SECTIONS) {
            // Relies on parse having filled every key. It throws at the first section whose SDK
            // counterpart is missing. Earlier sections in SECTIONS order keep their new fallback
            // and later ones stay unlinked. For example, with no "rewarded" SDK section,
            // interstitial is linked and banner is not.
            sections.get(key).applyDefaults(sdk.getConfig(key, null));
        }
    }

    /**
     * Null for ad types without a section.
     */
    @Nullable
    public AdTypeConfiguration getAdTypeConfiguration(Constants.AdType adType) {
        switch (adType) {
            case INTERSTITIAL:
                return sections.get("interstitial");
            case REWARDED:
                return sections.get("rewarded");
            case BANNER:
                return sections.get("banner");
            default:
                return null;
        }
    }
}
