/*
 * Stand-in for the Tapjoy SDK's TJVideoListener, for builds and tests without the real SDK: video
 * events of the content being shown (set through Tapjoy.setVideoListener).
 */
package com.tapjoy;

public interface TJVideoListener {
    void onVideoStart();

    void onVideoComplete();

    void onVideoError(int errorCode);
}
