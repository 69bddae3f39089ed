/*
 * Stand-in for the Unity Ads SDK's UnityAds class, for builds and tests without the real SDK.
 * The real SDK learns the game's placements from its server and reports their states to its
 * listeners; here the game's placement ids are the static set `placements`, which a test or host
 * fills before the adapter starts. Once a listener is added, each id in it is reported through
 * onUnityAdsPlacementStateChanged as READY, or NO_FILL when the id contains "nofill"; ids not in
 * the set are never reported (the adapter then reads them as not available). show plays start,
 * click and finish (COMPLETED). All answers come on the main looper after the call returns.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class UnityAds {
    /** The game's placement ids (stand-in hook, see the file comment). */
    public static final Set<String> placements = new CopyOnWriteArraySet<>();
    public static final List<IUnityAdsExtendedListener> listeners = new CopyOnWriteArrayList<>();

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INTERNAL_ERROR }

    public static boolean isSupported() {
        return true;
    }

    public static String getVersion() {
        return "3.4.0";
    }

    /**
     * Does nothing here, unlike Unity Ads, which starts the SDK for this game id; placement states
     * here come only from addListener.
     */
    public static void initialize(Activity activity, String gameId, boolean testMode) {
    }

    public static void addListener(IUnityAdsExtendedListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String id : placements) {
                listener.onUnityAdsPlacementStateChanged(id, PlacementState.WAITING,
                        id.contains("nofill") ? PlacementState.NO_FILL : PlacementState.READY);
            }
        });
    }

    public static void setDebugMode(boolean debug) {
    }

    public static boolean isReady(String placementId) {
        return placements.contains(placementId) && !placementId.contains("nofill");
    }

    public static void show(Activity activity, String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (IUnityAdsExtendedListener listener : listeners) {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsClick(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
