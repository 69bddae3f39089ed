/*
 * Stand-in for the Verizon Ads SDK's ErrorInfo, for builds and tests without the real SDK: an
 * error code and its description.
 */
package com.verizon.ads;

public class ErrorInfo {
    private final String description;
    private final int errorCode;

    public ErrorInfo(String description, int errorCode) {
        this.description = description;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
