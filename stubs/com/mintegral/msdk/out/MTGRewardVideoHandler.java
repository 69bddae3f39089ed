// Stand-in for the Mintegral SDK's MTGRewardVideoHandler, for builds and tests without the real
// SDK: every answer goes to the listener, posted to the main looper after the call returns. load
// answers onLoadSuccess and onVideoLoadSuccess (or onVideoLoadFail "... errorMsg is
// EXCEPTION_RETURN_EMPTY", no fill, when the unit id contains "nofill"); show answers onAdShow,
// onVideoAdClicked, onVideoComplete and onAdClose(true, "", 1), and uses the loaded ad up.
package com.mintegral.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MTGRewardVideoHandler {
    private final String unitId;
    private RewardVideoListener listener;
    private volatile boolean ready;

    public MTGRewardVideoHandler(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        RewardVideoListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (unitId.contains("nofill")) {
                l.onVideoLoadFail("load failed, errorMsg is EXCEPTION_RETURN_EMPTY");
            } else {
                ready = true;
                l.onLoadSuccess(unitId);
                l.onVideoLoadSuccess(unitId);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(String userId) {
        RewardVideoListener l = listener;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onAdShow();
            l.onVideoAdClicked(unitId);
            l.onVideoComplete(unitId);
            l.onAdClose(true, "", 1f);
        });
    }
}
