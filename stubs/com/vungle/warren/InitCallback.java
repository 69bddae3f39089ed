/*
 * Stand-in for the Vungle SDK's InitCallback, for builds and tests without the real SDK: the answer
 * to Vungle.init.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
