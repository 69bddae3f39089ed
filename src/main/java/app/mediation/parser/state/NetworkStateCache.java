/*
 * Keeps impression timestamps per level and id so the frequency caps can count them. record
 * appends a time and count tallies the times at or after a cutoff. Both are synchronized on the
 * cache.
 */
package app.mediation.parser.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Impression times per (frequency-limit level, id), counted by the frequency caps.
 */
public class NetworkStateCache {

    private final Map<String, List<Long>> impressions = new HashMap<>();

    public synchronized void record(int level, int id, long atMillis) {
        // The key joins level and id with a colon, so level 2 and id 15 give "2:15", and the same
        // id at another level is kept apart.
        String key = level + ":" + id;
        List<Long> times = impressions.get(key);
        if (times == null) {
            times = new ArrayList<>();
            impressions.put(key, times);
        }
        times.add(atMillis);
    }

    /**
     * Number of impressions recorded at or after sinceMillis.
     */
    public synchronized int count(int level, int id, long sinceMillis) {
        List<Long> times = impressions.get(level + ":" + id);
        int count = 0;
        if (times != null) {
            for (long time : times) {
                // Lists are never pruned or sorted, so each count scans every time recorded for
                // the key.
                if (time >= sinceMillis) {
                    count++;
                }
            }
        }
        return count;
    }
}
