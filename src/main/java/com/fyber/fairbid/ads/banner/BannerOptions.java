package com.fyber.fairbid.ads.banner;

import app.banner.BannerPlacementConfig;

import java.util.Objects;

/**
 * Options for showing a banner. Two options are equal when their placement settings are, so a
 * repeated show with equal options reuses the banner.
 */
public class BannerOptions {
    /**
     * Never null. The banner view and its placement share this object.
     */
    public BannerPlacementConfig internalOptions = new BannerPlacementConfig();

    /**
     * Nothing to set here. The placement settings are changed through internalOptions.
     */
    public BannerOptions() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality is delegated, so hashCode must hash the same fields that
        // BannerPlacementConfig.equals compares.
        return internalOptions.equals(((BannerOptions) o).internalOptions);
    }

    /**
     * Hashes the fields BannerPlacementConfig.equals compares (adSize is left out there too).
     */
    @Override
    public int hashCode() {
        // Change this together with BannerPlacementConfig.equals, or equal options could hash
        // apart and miss map lookups.
        return Objects.hash(internalOptions.container, internalOptions.gravity,
                internalOptions.defaultSize, internalOptions.sizesByNetwork);
    }
}
