/*
 * Stand-in for the marketplace bridge SDK's MarketplaceAuctionParameters, for builds and tests
 * without the real SDK: fixed values for what the renderer supports.
 */
package com.fyber.marketplace.fairbid.bridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MarketplaceAuctionParameters {
    public List<Integer> getSupportedApis() {
        return Arrays.asList(3, 5);
    }

    public List<Integer> getSupportedProtocols() {
        return Arrays.asList(2, 3, 5, 6);
    }

    public List<String> getSupportedMimes() {
        return Collections.singletonList("video/mp4");
    }

    public int getSupportedTypesBitwise() {
        return 7;
    }
}
