/*
 * Applies a window layout type to a popup, calling the public method from API 23 on and the hidden
 * one by reflection before that.
 */
package com.fyber.fairbid.internal;

import android.os.Build;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

/**
 * Sets a PopupWindow's window type; before API 23 the method is hidden and reached by reflection.
 */
public final class PopupWindowCompatLayoutType {

    private PopupWindowCompatLayoutType() {
    }

    public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.setWindowLayoutType(layoutType);
            return;
        }
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
            method.setAccessible(true);
            method.invoke(popupWindow, layoutType);
        } catch (Exception e) {
            Logger.trace(e);
        }
    }
}
