package app.analytics.model;

import com.fyber.fairbid.internal.Constants;

/**
 * The ad request an analytics event belongs to.
 */
public class AdRequestParams {

    public final String adRequestId;
    public final String mediationSessionId;
    public final PlacementType placementType;
    public final int placementId;
    /**
     * When true, null request and session ids are still written to the event.
     */
    public boolean reportMissingIds = false;

    /**
     * The ids may be null; reportMissingIds decides whether null ids are still written.
     */
    public AdRequestParams(String adRequestId, String mediationSessionId, PlacementType placementType, int placementId) {
        this.adRequestId = adRequestId;
        this.mediationSessionId = mediationSessionId;
        this.placementType = placementType;
        this.placementId = placementId;
    }

    /**
     * Wire values: "banner", "interstitial", "rewarded", and "unknown" for any other ad type.
     */
    public enum PlacementType {
        /**
         * Changing a value string changes what is sent; only the constant names are free to
         * change.
         */
        BANNER("banner"), INTERSTITIAL("interstitial"), REWARDED("rewarded"), UNKNOWN("unknown");

        public final String value;

        PlacementType(String value) {
            this.value = value;
        }

        /**
         * Any ad type not listed here becomes UNKNOWN. A null adType throws a NullPointerException
         * from the switch.
         */
        public static PlacementType of(Constants.AdType adType) {
            switch (adType) {
                case BANNER:
                    return BANNER;
                case INTERSTITIAL:
                    return INTERSTITIAL;
                case REWARDED:
                    return REWARDED;
                default:
                    return UNKNOWN;
            }
        }
    }
}
