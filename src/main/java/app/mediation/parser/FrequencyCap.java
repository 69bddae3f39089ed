package app.mediation.parser;

import app.mediation.parser.state.NetworkStateCache;

/**
 * A limit parsed from a "frequency_limits" entry of an ad unit or a network model.
 */
public interface FrequencyCap {
    /**
     * Checks this limit against the given state.
     *
     * @param now        the time value to check against
     * @param stateCache NetworkStateCache holding the state the limit is checked against
     */
    boolean isCapped(int now, NetworkStateCache stateCache);
}
