// Stand-in for the ironSource SDK's IronSourceError, for builds and tests without the real SDK: an
// error code (509 = no fill) and message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
