/*
 * Immutable holder for impression, click and completion tracking URL strings, with EMPTY as a
 * shared instance and fromJson reading the three fields from a JSON object.
 */
package mediation.waterfall;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class TrackingUrls {

    public static final TrackingUrls EMPTY = new TrackingUrls("", "", "");
    public final String impressionUrl;
    public final String clickUrl;
    public final String completionUrl;

    public TrackingUrls(@NonNull String impressionUrl, @NonNull String clickUrl, @NonNull String completionUrl) {
        this.impressionUrl = impressionUrl;
        this.clickUrl = clickUrl;
        this.completionUrl = completionUrl;
    }

    @NonNull
    public static TrackingUrls fromJson(@NonNull JSONObject jsonObject) {
        // optString returns its default rather than throwing when a key is absent, so a partial
        // object still yields an instance.
        return new TrackingUrls(
                jsonObject.optString("impression"),
                jsonObject.optString("click"),
                jsonObject.optString("completion")
        );
    }

}
