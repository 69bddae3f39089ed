package com.fyber.fairbid.mediation.pmn;

/**
 * The two session values a programmatic network bids with, e.g. its app id or sdk key and the
 * buyer uid or user token.
 */
public class ProgrammaticSessionInfo {
    public final String a;
    public final String b;

    public ProgrammaticSessionInfo(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
