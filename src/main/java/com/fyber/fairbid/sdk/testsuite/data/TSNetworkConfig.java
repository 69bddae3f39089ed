package com.fyber.fairbid.sdk.testsuite.data;

import com.fyber.fairbid.mediation.Network;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Fixed test-suite settings per network.
 */
public final class TSNetworkConfig {
    /**
     * Networks whose programmatic instances can be tested; the others show a "testing disabled"
     * note.
     */
    public static final Set<Network> PMN_TESTING_READY_NETWORKS =
            Collections.unmodifiableSet(EnumSet.of(Network.MINTEGRAL, Network.TAPJOY));

    /**
     * Holds constants only; the private constructor keeps the class from being instantiated.
     */
    private TSNetworkConfig() {
    }
}
