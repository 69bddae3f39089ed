package com.fyber.fairbid.mediation.pmn;

/**
 * The two session values a programmatic network bids with, e.g. its app id or sdk key and the
 * buyer uid or user token.
 */
public class ProgrammaticSessionInfo {
    public final String appId;
    public final String token;

    /**
     * Neither value is checked for null.
     */
    public ProgrammaticSessionInfo(String appId, String token) {
        this.appId = appId;
        this.token = token;
    }
}
