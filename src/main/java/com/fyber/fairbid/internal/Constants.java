/*
 * Keeps a random session id and a start time, both fixed when the class is first loaded, and maps
 * placement type strings onto ad types.
 */
package com.fyber.fairbid.internal;

import com.fyber.fairbid.ads.PlacementType;

import java.util.Locale;
import java.util.UUID;

/**
 * Per-process session values and the ad types.
 */
public final class Constants {

    /**
     * Set once at class load, so every call in the same process returns the same id and a new
     * process gets a new one.
     */
    private static final String SDK_SESSION_ID = UUID.randomUUID().toString();
    private static final long SDK_SESSION_START_TIMESTAMP = System.currentTimeMillis();

    private Constants() {
    }

    public static String getSdkSessionId() {
        return SDK_SESSION_ID;
    }

    public static long getSdkSessionStartTimestamp() {
        return SDK_SESSION_START_TIMESTAMP;
    }

    public enum AdType {
        // UNKNOWN reports as an interstitial, the same fallback Placement gives it for its config.
        UNKNOWN(PlacementType.INTERSTITIAL),
        BANNER(PlacementType.BANNER),
        INTERSTITIAL(PlacementType.INTERSTITIAL),
        REWARDED(PlacementType.REWARDED);

        private final PlacementType placementType;

        AdType(PlacementType placementType) {
            this.placementType = placementType;
        }

        public PlacementType getPlacementType() {
            return placementType;
        }

        /**
         * "banner", "interstitial" or "rewarded" in any case; anything else is UNKNOWN.
         */
        public static AdType fromPlacementType(String type) {
            // Null goes to UNKNOWN before the switch, because lowercasing it would throw.
            if (type == null) {
                return UNKNOWN;
            }
            switch (type.toLowerCase(Locale.ENGLISH)) {
                case "banner":
                    return BANNER;
                case "interstitial":
                    return INTERSTITIAL;
                case "rewarded":
                    return REWARDED;
                default:
                    return UNKNOWN;
            }
        }
    }
}
