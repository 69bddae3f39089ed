/*
 * Stand-in for the Vungle SDK's VungleException, for builds and tests without the real SDK: the
 * error given to the failure callbacks.
 */
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
