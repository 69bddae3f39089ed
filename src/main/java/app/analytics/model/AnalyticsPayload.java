package app.analytics.model;

/**
 * The network instance an analytics event is about; only the ad unit id for placement-level
 * events.
 */
public class AnalyticsPayload {

    /**
     * Boxed, but both constructors take an int, so it is never null.
     */
    public final Integer adUnitId;
    public final String networkName;
    public final String instanceId;

    /**
     * Network name and instance id stay null.
     */
    public AnalyticsPayload(int adUnitId) {
        this(adUnitId, null, null);
    }

    public AnalyticsPayload(int adUnitId, String networkName, String instanceId) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.instanceId = instanceId;
    }
}
