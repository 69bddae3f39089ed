/*
 * Stand-in for the Verizon Ads SDK's ActivityStateManager, for builds and tests without the real
 * SDK: keeps the last activity reported and its state.
 */
package com.verizon.ads;

import android.app.Activity;

public class ActivityStateManager {
    public volatile Activity activity;
    public volatile ActivityState state;

    public enum ActivityState { RESUMED }

    public void setState(Activity activity, ActivityState state) {
        this.activity = activity;
        this.state = state;
    }
}
