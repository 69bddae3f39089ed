package app.config;

import com.fyber.fairbid.internal.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Network configurations by network name, with defaults (falling back to the SDK sections) for
 * networks that are not listed.
 */
public class FallbackConfigProvider {

    public final Map<String, NetworkConfiguration> networks = new HashMap<>();

    /**
     * Parsed from null, so its sections are empty and every lookup reaches the SDK section of the
     * same key.
     */
    public final NetworkConfiguration defaults = NetworkConfiguration.parse(null);

    public FallbackConfigProvider(AdConfigProvider sdk) {
        try {
            // A missing SDK section throws partway through; sections linked before it keep their
            // fallback.
            defaults.applyDefaults(sdk);
        } catch (AdTypeConfiguration.ConfigurationException e) {
            Logger.error("Network defaults will not have fallback to SDK configurations");
        }
    }

    public NetworkConfiguration getNetworkConfiguration(String networkName, NetworkConfiguration fallback) {
        NetworkConfiguration configuration = networks.get(networkName);
        // An unlisted or null-mapped name gives the caller's fallback.
        return configuration != null ? configuration : fallback;
    }
}
