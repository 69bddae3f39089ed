/*
 * Stand-in for the Vungle SDK's LoadAdCallback, for builds and tests without the real SDK: the
 * answer to Vungle.loadAd.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
