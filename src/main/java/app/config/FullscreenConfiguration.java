package app.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * SDK configuration of the interstitial or rewarded ad type.
 */
public class FullscreenConfiguration extends AdTypeConfig {

    public FullscreenConfiguration(@Nullable JSONObject section) {
        // Keys are copied as given; both fullscreen types share this class.
        super(section);
    }
}
