package app.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * SDK configuration of the banner ad type.
 */
public class BannerConfiguration extends AdTypeConfig {

    public BannerConfiguration(@Nullable JSONObject section) {
        // Keys are copied as given; no banner-specific keys are checked.
        super(section);
    }
}
