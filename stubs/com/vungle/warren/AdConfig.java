/*
 * Stand-in for the Vungle SDK's AdConfig, for builds and tests without the real SDK: the playback
 * options given to Vungle.playAd.
 */
package com.vungle.warren;

public class AdConfig {
    public boolean muted;
    public int adOrientation;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAdOrientation(int adOrientation) {
        this.adOrientation = adOrientation;
    }
}
