package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a banner failed to load.
 */
public interface BannerError {
    String getErrorMessage();

    /**
     * The RequestFailure category. getErrorMessage carries the detail.
     */
    RequestFailure getFailure();
}
