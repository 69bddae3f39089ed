package com.fyber.fairbid.sdk.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A programmatic win of the exchange: the markup to load and the network that loads it, named by
 * the "network" key of the reply's "pmn" object (a canonical network name).
 */
public class PMNAd {
    public final String markup;
    public final String pmnId;
    public final double price;

    public PMNAd(String markup, String pmnId, double price) {
        this.markup = markup;
        this.pmnId = pmnId;
        this.price = price;
    }

    public static PMNAd fromPmnDataResponse(String markup, JSONObject pmn, double price) throws JSONException {
        // A null object is reported as JSONException, the same type getString throws for a missing
        // "network". Callers handle a single exception type.
        if (pmn == null) {
            throw new JSONException("Missing 'pmn' object");
        }
        return new PMNAd(markup, pmn.getString("network"), price);
    }

    public String getMarkup() {
        return markup;
    }

    public String getPmnId() {
        return pmnId;
    }

    @Override
    public String toString() {
        return "PMNAd{network=" + pmnId + ", price=" + price + '}';
    }
}
