/*
 * Stand-in for the Unity Ads SDK's BannerErrorInfo, for builds and tests without the real SDK: why
 * a banner failed to load.
 */
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;
    public final BannerErrorCode errorCode;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
