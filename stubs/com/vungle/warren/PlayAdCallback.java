/*
 * Stand-in for the Vungle SDK's PlayAdCallback, for builds and tests without the real SDK: the
 * display events of Vungle.playAd.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean clicked);

    void onError(String placementId, VungleException exception);
}
