package com.fyber.fairbid.mediation.config;

import com.fyber.fairbid.mediation.adapter.AdapterPool;

import app.mediation.parser.MediationResponseParser;

/**
 * One parsed mediation configuration together with the adapter pool it was applied to.
 */
public class MediationConfig {
    public final MediationResponseParser parser;
    public final AdapterPool adapterPool;

    public MediationConfig(MediationResponseParser parser, AdapterPool adapterPool) {
        this.parser = parser;
        this.adapterPool = adapterPool;
    }

    /**
     * publish copies this parser's pendingRequests into the next configuration's parser.
     */
    public MediationResponseParser getMediateResponseParser() {
        return parser;
    }

    public AdapterPool getAdapterPool() {
        return adapterPool;
    }
}
