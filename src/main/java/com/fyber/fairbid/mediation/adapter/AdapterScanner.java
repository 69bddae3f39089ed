/*
 * Turns a fixed list of adapter class names into the Class objects that can be loaded at runtime,
 * keeping the list's order and skipping each name whose class is absent or fails to link.
 */
package com.fyber.fairbid.mediation.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the adapter classes that are present at runtime.
 */
public class AdapterScanner {

    public static final String[] ADAPTER_CLASSES = {
            "app.fmp.adapter.ApplovinAdapter",
            "app.fmp.adapter.ChartboostAdapter",
            "app.fmp.adapter.FyberMarketplaceAdapter",
            "app.fmp.adapter.IronSourceAdapter",
            "app.fmp.adapter.MintegralAdapter",
            "app.fmp.adapter.TapjoyAdapter",
            "app.fmp.adapter.UnityAdsAdapter",
            "app.fmp.adapter.VerizonAdapter",
            "app.fmp.adapter.VungleAdapter"
    };

    public static Iterable<Class<?>> getAdapterClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (String name : ADAPTER_CLASSES) {
            // A missing class or a LinkageError drops only that name, so the result may be shorter
            // than ADAPTER_CLASSES, or even empty.
            try {
                classes.add(Class.forName(name));
            } catch (ClassNotFoundException | LinkageError e) {
                // not part of this build
            }
        }
        return classes;
    }
}
