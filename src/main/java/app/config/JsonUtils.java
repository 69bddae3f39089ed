package app.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Settings of one waterfall entry (e.g. "timeout" in seconds), falling back to its network's
 * section for the ad type.
 */
public class JsonUtils extends AdTypeConfiguration {

    /**
     * Private, so entries are made only through parse; the fallback starts unset.
     */
    private JsonUtils(JSONObject entry) {
        super(entry);
    }

    /**
     * Copies every top-level key of the entry.
     */
    @NonNull
    public static JsonUtils parse(@NonNull JSONObject entry) {
        return new JsonUtils(entry);
    }
}
