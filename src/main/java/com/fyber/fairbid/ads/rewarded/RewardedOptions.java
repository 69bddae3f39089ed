package com.fyber.fairbid.ads.rewarded;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Options of one rewarded show; the custom parameters go with the completion report.
 */
public class RewardedOptions {

    @Nullable
    public final Map<String, String> customParameters;

    /**
     * The caller's map is kept as given, so later changes to it show through. Null means no custom
     * parameters.
     */
    public RewardedOptions(@Nullable Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    @Nullable
    public Map<String, String> getCustomParameters() {
        return customParameters;
    }
}
