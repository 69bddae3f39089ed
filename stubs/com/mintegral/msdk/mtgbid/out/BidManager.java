// Stand-in for the Mintegral SDK's BidManager, for builds and tests without the real SDK: a fixed,
// non-empty buyer id, so the network takes part in programmatic bidding.
package com.mintegral.msdk.mtgbid.out;

import android.content.Context;

public class BidManager {
    public static String getBuyerUid(Context context) {
        return "standin-buyer-uid";
    }
}
