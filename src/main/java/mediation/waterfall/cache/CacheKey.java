/*
 * Value key for cache lookups: two keys are equal only when ad type, network name and instance id
 * all match, and hashCode hashes the same three fields, so equal keys always land in the same
 * bucket.
 */
package mediation.waterfall.cache;

import com.fyber.fairbid.internal.Constants;

import java.util.Objects;

/**
 * Identifies a cached ad by ad type, network name and network instance id.
 */
public final class CacheKey {
    public final Constants.AdType adType;
    public final String networkName;
    public final String instanceId;

    public CacheKey(Constants.AdType adType, String networkName, String instanceId) {
        this.adType = adType;
        this.networkName = networkName;
        this.instanceId = instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        // Enums compare by identity; Objects.equals allows a null name or id, with two nulls
        // counting as equal.
        return adType == other.adType
                && Objects.equals(networkName, other.networkName)
                && Objects.equals(instanceId, other.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adType, networkName, instanceId);
    }

    @Override
    public String toString() {
        return "CacheKey{" + adType + ", " + networkName + ", " + instanceId + '}';
    }
}
