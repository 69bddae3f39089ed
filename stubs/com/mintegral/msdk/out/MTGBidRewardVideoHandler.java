// Stand-in for the Mintegral SDK's MTGBidRewardVideoHandler, for builds and tests without the real
// SDK: loads from a bid markup (ignored) and answers exactly as MTGRewardVideoHandler does.
package com.mintegral.msdk.out;

import android.content.Context;

public class MTGBidRewardVideoHandler extends MTGRewardVideoHandler {
    public MTGBidRewardVideoHandler(Context context, String unitId) {
        super(context, unitId);
    }

    public void loadFromBid(String markup) {
        load();
    }

    public boolean isBidReady() {
        return isReady();
    }

    public void showFromBid(String userId) {
        show(userId);
    }
}
