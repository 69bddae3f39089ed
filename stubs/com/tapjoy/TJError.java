/*
 * Stand-in for the Tapjoy SDK's TJError, for builds and tests without the real SDK: the message of
 * a failed content request.
 */
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
