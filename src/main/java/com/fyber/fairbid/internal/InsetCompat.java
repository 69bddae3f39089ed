/*
 * Reports whether a window lays out into the cutout on its short edges, and reads the top and
 * bottom safe insets from a view's root window insets.
 */
package com.fyber.fairbid.internal;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Display cutout helpers; below API 28 there is no cutout and every answer is false or 0.
 */
public final class InsetCompat {

    private InsetCompat() {
    }

    public static boolean isLayoutInDisplayCutoutShortEdges(Window window) {
        // The version check comes first, so the cutout mode field, which exists only from API 28,
        // is never read on older devices.
        return Build.VERSION.SDK_INT >= 28
                && window.getAttributes().layoutInDisplayCutoutMode
                == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static int getTopInset(View view) {
        DisplayCutout cutout = cutoutOf(view);
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }

    public static int getBottomInset(View view) {
        DisplayCutout cutout = cutoutOf(view);
        return cutout != null ? cutout.getSafeInsetBottom() : 0;
    }

    /**
     * Null below API 28, when the view has no root window insets (for example before it is
     * attached), or when the display has no cutout; the getters then return 0.
     */
    private static DisplayCutout cutoutOf(View view) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        WindowInsets insets = view.getRootWindowInsets();
        return insets != null ? insets.getDisplayCutout() : null;
    }
}
