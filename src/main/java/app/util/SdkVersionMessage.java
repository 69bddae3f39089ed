/*
 * Builds, once at class load, an English-locale message naming the device's SDK level as
 * unsupported.
 */
package app.util;

import android.os.Build;

import java.util.Locale;

public final class SdkVersionMessage {
    public static final String unsupportedSdkMessage = String.format(
            Locale.ENGLISH,
            "SDK version %d is not supported, disabling FairBid Ads.",
            Build.VERSION.SDK_INT
    );
}
