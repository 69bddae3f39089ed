/*
 * Stand-in for the marketplace bridge SDK's MarketplaceAdLoadError, for builds and tests without
 * the real SDK: why a load failed, with a readable message.
 */
package com.fyber.marketplace.fairbid.bridge;

public enum MarketplaceAdLoadError {
    FAILED_TO_LOAD_AD("Failed to load the ad"),
    UNSUPPORTED_AD_TYPE("Unsupported ad type"),
    FMP_NOT_READY_TO_LOAD_ADS("Not ready to load ads"),
    FAILED_TO_PARSE_AD_CONTENT("Failed to parse the ad content");

    private final String errorMessage;

    MarketplaceAdLoadError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
