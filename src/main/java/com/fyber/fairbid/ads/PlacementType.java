package com.fyber.fairbid.ads;

/**
 * The kinds of placement a publisher can show.
 */
public enum PlacementType {
    /**
     * Each kind has its own listener and its own event consumer, created by FairBid.start.
     */
    INTERSTITIAL,
    REWARDED,
    BANNER
}
