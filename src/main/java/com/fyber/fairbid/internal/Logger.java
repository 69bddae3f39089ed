package com.fyber.fairbid.internal;

import android.util.Log;

import java.util.Locale;

/**
 * SDK log. Debug-level output (debug, info, format, trace, automation) is written only when
 * {@link #isEnabled()}; warnings and errors always are.
 */
public final class Logger {

    /**
     * Shared with DevLogger. It must stay within 23 characters, because Log.isLoggable throws for
     * longer tags on older Android versions.
     */
    public static final String TAG = "MediationSDK";

    /**
     * Turns debug logging on regardless of the log level set for {@link #TAG}.
     */
    public static volatile boolean enabled;

    private Logger() {
    }

    public static boolean isEnabled() {
        // The property check means debug output can also be turned on from outside the app, with
        // "setprop log.tag.MediationSDK DEBUG", without setting enabled.
        return enabled || Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String message) {
        if (isEnabled()) {
            Log.d(TAG, message);
        }
    }

    public static void info(String message) {
        if (isEnabled()) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void trace(Throwable throwable) {
        if (isEnabled()) {
            Log.d(TAG, "Stack trace", throwable);
        }
    }

    /**
     * Logs the formatted message at debug level.
     */
    public static void format(String format, Object... args) {
        if (isEnabled()) {
            // Locale.ENGLISH keeps numbers and decimals formatted the same whatever the device
            // locale. The formatting is skipped entirely while disabled.
            Log.d(TAG, String.format(Locale.ENGLISH, format, args));
        }
    }

    /**
     * Lines meant for automated test runs that read the log.
     */
    public static void automation(String message) {
        if (isEnabled()) {
            Log.i(TAG, "[automation] " + message);
        }
    }
}
