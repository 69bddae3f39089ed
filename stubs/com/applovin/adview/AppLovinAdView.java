// Stand-in for the AppLovin SDK's AppLovinAdView, for builds and tests without the real SDK: a
// 320x50 dp solid-coloured view; loadNextAd answers adReceived (or failedToReceiveAd(204), no fill,
// when the zone id contains "nofill") on the main looper after the call returns, and a tap on the
// view answers adClicked; display events are not reported.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

public class AppLovinAdView extends FrameLayout {
    private final String zoneId;
    private AppLovinAd ad;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        this(sdk, size, null, context);
    }

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.zoneId = zoneId;
        setBackgroundColor(Color.rgb(0, 120, 200));
        setMinimumWidth(AppLovinSdkUtils.dpToPx(context, 320));
        setMinimumHeight(AppLovinSdkUtils.dpToPx(context, 50));
        setOnClickListener(v -> {
            if (clickListener != null && ad != null) {
                clickListener.adClicked(ad);
            }
        });
    }

    public void setAutoDestroy(boolean autoDestroy) {
    }

    public void setAdLoadListener(AppLovinAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        // banner display events are not reported by the stand-in
    }

    public void loadNextAd() {
        AppLovinAdLoadListener listener = loadListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId != null && zoneId.contains("nofill")) {
                listener.failedToReceiveAd(204);
            } else {
                ad = new AppLovinAd(zoneId);
                listener.adReceived(ad);
            }
        });
    }

    public void destroy() {
        loadListener = null;
        clickListener = null;
    }
}
