/*
 * Stand-in for the Tapjoy SDK's Tapjoy class, for builds and tests without the real SDK: connect
 * always succeeds (answered on the main looper after the call returns), placements are TJPlacement
 * stand-ins, and the consent, activity and video listener are kept in static fields.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    public static volatile boolean connected;
    public static volatile String userConsent;
    public static volatile Activity activity;
    public static volatile TJVideoListener videoListener;

    public static String getVersion() {
        return "12.0.0";
    }

    /**
     * Ignored in this stub, unlike Tapjoy, which turns on its debug logging.
     */
    public static void setDebugEnabled(boolean enabled) {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            listener.onConnectSuccess();
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static String getUserToken() {
        return "standin-user-token";
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    /** A null listener clears the one set before. */
    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }
}
