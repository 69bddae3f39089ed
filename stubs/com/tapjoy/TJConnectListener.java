/*
 * Stand-in for the Tapjoy SDK's TJConnectListener, for builds and tests without the real SDK: the
 * answer to Tapjoy.connect.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
