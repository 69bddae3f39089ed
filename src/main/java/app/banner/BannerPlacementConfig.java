/*
 * Holds mutable placement settings: a default creative size, a gravity (BOTTOM unless changed),
 * sizes per network, an optional container and an optional fixed ad size read by the popup
 * placement.
 */
package app.banner;

import android.view.Gravity;
import android.view.ViewGroup;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.mediation.Network;

import java.util.EnumMap;
import java.util.Objects;

public class BannerPlacementConfig {
    public CreativeSize defaultSize = CreativeSize.BANNER_320_50;
    public int gravity = Gravity.BOTTOM;
    public EnumMap<Network, CreativeSize> sizesByNetwork = new EnumMap<>(Network.class);
    public ViewGroup container;
    public CreativeSize adSize;

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Equality and the hash cover container, gravity, defaultSize and sizesByNetwork but not
     * adSize. Two configs that differ only in adSize are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || BannerPlacementConfig.class != o.getClass()) return false;
        BannerPlacementConfig that = (BannerPlacementConfig) o;
        return (container != null ? container.equals(that.container) : that.container == null) &&
                gravity == that.gravity &&
                defaultSize.equals(that.defaultSize) &&
                sizesByNetwork.equals(that.sizesByNetwork);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, gravity, defaultSize, sizesByNetwork);
    }
}
