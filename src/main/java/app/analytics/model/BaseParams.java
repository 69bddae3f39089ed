/*
 * Immutable holder of the fields every analytics event shares. The copy constructor builds a new
 * instance that holds the same six values as an existing one.
 */
package app.analytics.model;

/**
 * Parameters every analytics event carries.
 */
public class BaseParams {

    /**
     * EventSender uses the decimal string of this id, such as "7" for 7, as the per-event switch
     * key in the events configuration.
     */
    public final int eventId;
    public final long eventCreationTimestamp;
    public final int eventVersion;
    public final long sdkInitTimestamp;
    public final String sdkSessionId;
    public final String connectionType;

    public BaseParams(int eventId, long eventCreationTimestamp, int eventVersion, long sdkInitTimestamp,
                      String sdkSessionId, String connectionType) {
        this.eventId = eventId;
        this.eventCreationTimestamp = eventCreationTimestamp;
        this.eventVersion = eventVersion;
        this.sdkInitTimestamp = sdkInitTimestamp;
        this.sdkSessionId = sdkSessionId;
        this.connectionType = connectionType;
    }

    /**
     * Copies each field from source. The two strings are shared references, which is harmless
     * because strings are immutable.
     */
    public BaseParams(BaseParams source) {
        this(source.eventId, source.eventCreationTimestamp, source.eventVersion, source.sdkInitTimestamp,
                source.sdkSessionId, source.connectionType);
    }
}
