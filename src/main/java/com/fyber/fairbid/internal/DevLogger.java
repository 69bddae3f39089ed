/*
 * Writes developer-facing errors at error level under the shared SDK tag, without the enabled
 * check that gates debug output.
 */
package com.fyber.fairbid.internal;

import android.util.Log;

/**
 * Messages for the app developer; always written.
 */
public final class DevLogger {

    private DevLogger() {
    }

    public static void error(String message) {
        Log.e(Logger.TAG, message);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(Logger.TAG, message, throwable);
    }
}
