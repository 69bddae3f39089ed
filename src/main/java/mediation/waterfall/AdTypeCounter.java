/*
 * Counts events per ad type in an EnumMap, with every method synchronized on the instance so
 * reads, increments and clears never interleave. A type never incremented, or cleared since, reads
 * as zero.
 */
package mediation.waterfall;

import com.fyber.fairbid.internal.Constants;

import java.util.EnumMap;
import java.util.Map;

public class AdTypeCounter {
    public final Map<Constants.AdType, Integer> countsByType = new EnumMap<Constants.AdType, Integer>(Constants.AdType.class);

    public synchronized int getCount(Constants.AdType adType) {
        Integer count = countsByType.get(adType);
        if (count == null) {
            return 0;
        }
        return count;
    }

    public synchronized void increment(Constants.AdType adType) {
        Integer count = countsByType.get(adType);
        if (count == null) {
            count = 0;
        }

        // The pre-increment stores the new value, so the first call for a type stores 1.
        countsByType.put(adType, ++count);
    }

    public synchronized void clear() {
        countsByType.clear();
    }
}
