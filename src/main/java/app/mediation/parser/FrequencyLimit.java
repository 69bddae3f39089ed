/*
 * Caps one id at one level. isCapped counts the impressions the NetworkStateCache holds for that
 * level and id within the last intervalSeconds, and reports capped once that count reaches limit.
 */
package app.mediation.parser;

import app.mediation.parser.state.NetworkStateCache;

/**
 * At most {@code limit} impressions within the last {@code intervalSeconds} for one id at one
 * level.
 */
public class FrequencyLimit implements FrequencyCap {

    public final int level;
    public final int limit;
    public final long intervalSeconds;

    public FrequencyLimit(int level, int limit, long intervalSeconds) {
        this.level = level;
        this.limit = limit;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public boolean isCapped(int id, NetworkStateCache stateCache) {
        // Window start in epoch millis: an interval of 60 looks back 60,000 ms. A limit of 0
        // always caps, since a count is never negative.
        long since = System.currentTimeMillis() - intervalSeconds * 1000;
        return stateCache.count(level, id, since) >= limit;
    }

    @Override
    public String toString() {
        return "FrequencyLimit{level=" + level + ", limit=" + limit + ", interval=" + intervalSeconds + "s}";
    }
}
