// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog, for builds and tests without the
// real SDK: showAndRender answers adDisplayed, adClicked and adHidden on the main looper after the
// call returns.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void showAndRender(AppLovinAd ad) {
        AppLovinAdClickListener click = clickListener;
        AppLovinAdDisplayListener display = displayListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            display.adDisplayed(ad);
            click.adClicked(ad);
            display.adHidden(ad);
        });
    }
}
