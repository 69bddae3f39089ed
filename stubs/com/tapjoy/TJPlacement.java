/*
 * Stand-in for the Tapjoy SDK's TJPlacement, for builds and tests without the real SDK: a content
 * request answers onRequestSuccess then onContentReady, or onRequestSuccess without content when
 * the name contains "nofill"; showing plays start, video start/complete, click and dismiss. All
 * answers come on the main looper after the call returns.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class TJPlacement {
    public final String name;
    public final TJPlacementListener listener;
    public String mediationName;
    public String adapterVersion;
    public HashMap<String, String> auctionData;
    public volatile boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setAuctionData(HashMap<String, String> auctionData) {
        this.auctionData = auctionData;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(() -> {
            contentAvailable = !name.contains("nofill");
            listener.onRequestSuccess(this);
            if (contentAvailable) {
                listener.onContentReady(this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /** The video listener is read after onContentShow, which is where the adapter sets it. */
    public void showContent() {
        contentAvailable = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onContentShow(this);
            TJVideoListener video = Tapjoy.videoListener;
            if (video != null) {
                video.onVideoStart();
                video.onVideoComplete();
            }
            listener.onClick(this);
            listener.onContentDismiss(this);
        });
    }
}
