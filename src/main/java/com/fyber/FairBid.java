package com.fyber;

/**
 * Holds the SDK-wide settings object, which exists from class load on so it is never null.
 */
public class FairBid {

    public static final b config = new b();

    /**
     * SDK-wide settings: the app id, the flag bits and the fatal-error mark.
     */
    public static class b {
        /**
         * The app id.
         */
        public String a;
        /**
         * Flag bits; bit 0 set means automatic requests are off.
         */
        public int b;
        /**
         * Set once a task failed fatally.
         */
        public boolean e;
    }
}
