// Stand-in for the Mintegral SDK's MTGBidInterstitialVideoHandler, for builds and tests without
// the real SDK: loads from a bid markup (ignored) and answers exactly as
// MTGInterstitialVideoHandler does.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

public class MTGBidInterstitialVideoHandler extends MTGInterstitialVideoHandler {
    public MTGBidInterstitialVideoHandler(Context context, String unitId) {
        super(context, unitId);
    }

    public void loadFromBid(String markup) {
        load();
    }

    public boolean isBidReady() {
        return isReady();
    }

    public void showFromBid() {
        show();
    }
}
