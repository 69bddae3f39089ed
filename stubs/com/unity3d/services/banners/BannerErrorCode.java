/*
 * Stand-in for the Unity Ads SDK's BannerErrorCode, for builds and tests without the real SDK: the
 * kinds of banner load failure.
 */
package com.unity3d.services.banners;

public enum BannerErrorCode { WEBVIEW_ERROR, NATIVE_ERROR, NO_FILL }
