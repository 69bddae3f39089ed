package app.util;

/**
 * Collector handed from the configuration parser to the waterfall and the auction; nothing reads
 * it yet.
 */
public class MetricsCollector {

    /**
     * Holds no state, so one instance is interchangeable with another.
     */
    public MetricsCollector() {
    }
}
