package com.fyber.fairbid.mediation;

/**
 * The networks the SDK has adapters for. The canonical name is the key of the adapter pool and
 * must equal the network names of the mediation configuration ("networks"[].name and the
 * waterfall entries' "network"): "applovin", "chartboost", "marketplace", "ironsource",
 * "mintegral", "tapjoy", "unityads", "verizon", "vungle".
 */
public enum Network {
    /**
     * Renaming a canonical name stops it matching the configuration, and that network's entries
     * then find no adapter.
     */
    APPLOVIN("applovin", "AppLovin"),
    CHARTBOOST("chartboost", "Chartboost"),
    /**
     * The constant's name differs from its canonical name, so match on canonicalName, never on
     * name().
     */
    FYBERMARKETPLACE("marketplace", "Marketplace"),
    IRONSOURCE("ironsource", "ironSource"),
    MINTEGRAL("mintegral", "Mintegral"),
    TAPJOY("tapjoy", "Tapjoy"),
    UNITYADS("unityads", "Unity Ads"),
    VERIZON("verizon", "Verizon"),
    VUNGLE("vungle", "Vungle");

    public final String canonicalName;
    public final String marketingName;

    Network(String canonicalName, String marketingName) {
        this.canonicalName = canonicalName;
        this.marketingName = marketingName;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getMarketingName() {
        return marketingName;
    }
}
