package app.mediation.parser;

import app.mediation.parser.state.NetworkStateCache;

/**
 * A limit parsed from a "frequency_limits" entry of an ad unit or a network model.
 */
public interface FrequencyCap {
    /**
     * Checks this limit against the given state.
     *
     * @param id         id of the capped object (for a network model, NetworkModel.b)
     * @param stateCache NetworkStateCache holding the state the limit is checked against
     */
    boolean isCapped(int id, NetworkStateCache stateCache);
}
