package com.fyber.fairbid.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fyber.fairbid.common.concurrency.PauseSignal;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the Application and follows its activities: the last resumed one is the foreground
 * activity, {@link #backgroundSignal} is paused while no activity is started (app in
 * background), and the listeners in {@link #foregroundActivityListeners} hear of every newly
 * resumed activity.
 */
public class ContextReference implements Application.ActivityLifecycleCallbacks {

    /**
     * Paused while the app is in the background.
     */
    public final PauseSignal backgroundSignal = new PauseSignal("App in background");

    /**
     * Told about each resumed activity.
     */
    public final Collection<ForegroundActivityListener> foregroundActivityListeners = new CopyOnWriteArrayList<>();

    private final Application app;
    private WeakReference<Activity> foregroundActivity;
    /**
     * Weak keys, so an activity collected without onActivityStopped drops out instead of being
     * held.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public ContextReference(Activity activity) {
        // The Application is held strongly; activities only weakly.
        this.app = activity.getApplication();
        this.foregroundActivity = new WeakReference<>(activity);
        // The given activity is taken as started, whether it was built in onCreate or later.
        startedActivities.add(activity);
        // Only callbacks from here on are seen. Apart from this activity, any activity started
        // earlier is unknown.
        app.registerActivityLifecycleCallbacks(this);
    }

    public Application getApp() {
        return app;
    }

    public Activity getForegroundActivity() {
        return foregroundActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        // Repeated starts are harmless: PauseSignal ignores a resume while already resumed.
        backgroundSignal.resume();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Not cleared on pause, so a paused activity stays the foreground one until another
        // resumes or it is destroyed.
        foregroundActivity = new WeakReference<>(activity);
        for (ForegroundActivityListener listener : foregroundActivityListeners) {
            listener.onForegroundActivity(this, activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // Pauses only when the last started activity stops. Moving between activities keeps it
        // resumed, because the new one starts before the old one stops.
        if (startedActivities.isEmpty()) {
            backgroundSignal.pause();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity is cleared; getForegroundActivity then returns null.
        if (foregroundActivity.get() == activity) {
            foregroundActivity = new WeakReference<>(null);
        }
    }

    /**
     * Foreground activity listener.
     */
    public interface ForegroundActivityListener {
        void onForegroundActivity(ContextReference contextReference, Activity activity);
    }
}
