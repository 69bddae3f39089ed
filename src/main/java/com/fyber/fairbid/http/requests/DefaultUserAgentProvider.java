package com.fyber.fairbid.http.requests;

import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

/**
 * Supplies the User-Agent header: the platform's default HTTP agent.
 */
public class DefaultUserAgentProvider {

    public DefaultUserAgentProvider(MarketplaceBridge bridge) {
    }

    public String getUserAgent() {
        // May be null; HttpClient then sets no User-Agent header of its own.
        return System.getProperty("http.agent");
    }
}
