/*
 * Holds one shared registry of network name sets per ad type. getNetworks maps interstitial,
 * rewarded and banner to their mutable sets, and hasAds reports whether any given type has at
 * least one network.
 */
package app.adtype.registry;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdTypeRegistry {

    public static final AdTypeRegistry instance = new AdTypeRegistry();

    public Set<String> rewardedNetworks = new HashSet<>();
    public Set<String> interstitialNetworks = new HashSet<>();
    public Set<String> bannerNetworks = new HashSet<>();
    public Set<String> pendingNetworks = new HashSet<>();

    public boolean hasAds(Constants.AdType... adTypes) {
        for (Constants.AdType adType : adTypes) {
            if (!getNetworks(adType).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public final Set<String> getNetworks(@NonNull Constants.AdType adType) {
        // Selected by the ad type
        switch (adType) {
            case INTERSTITIAL:
                return interstitialNetworks;
            case REWARDED:
                return rewardedNetworks;
            case BANNER:
                return bannerNetworks;
            default:
                // Any other ad type gets an immutable empty set, so hasAds counts it as having
                // none; called with no arguments, hasAds returns false.
                return Collections.emptySet();
        }
    }
}
