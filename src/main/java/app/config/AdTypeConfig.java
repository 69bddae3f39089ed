package app.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * SDK-level configuration of one ad type (fullscreen or banner), the defaults of its ad units.
 */
public abstract class AdTypeConfig extends AdTypeConfiguration {

    /**
     * Abstract, so only the banner and fullscreen sections are created.
     */
    protected AdTypeConfig(@Nullable JSONObject section) {
        super(section);
    }
}
