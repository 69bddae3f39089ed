package app.mediation.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a "frequency_limits" array. Each entry is {"limit": n, "interval": seconds}: the capped
 * object may have at most n impressions within the last "interval" seconds. Level 0 is a
 * placement, 1 an ad unit, 2 a network model (waterfall entry); impressions are counted per level
 * and id in the NetworkStateCache.
 */
public final class FrequencyCapParser {

    private FrequencyCapParser() {
    }

    /**
     * Empty for a null array; entries that are not objects are skipped.
     */
    @NonNull
    public static List<FrequencyCap> parse(@Nullable JSONArray frequencyLimits, int level) {
        if (frequencyLimits == null) {
            // This empty list is immutable; callers must not add to the result.
            return Collections.emptyList();
        }
        List<FrequencyCap> caps = new ArrayList<>();
        for (int i = 0; i < frequencyLimits.length(); i++) {
            JSONObject entry = frequencyLimits.optJSONObject(i);
            if (entry != null) {
                // A missing or non-numeric "limit" reads as 0, which every count reaches. A
                // missing "interval" of 0 counts only impressions at the current millisecond or
                // later.
                caps.add(new FrequencyLimit(level, entry.optInt("limit"), entry.optLong("interval")));
            }
        }
        return caps;
    }
}
