/*
 * Extends the network adapter contract with what exchange bidding needs from a network: the
 * session values of one instance and the set of ad types it can bid on.
 */
package com.fyber.fairbid.mediation.pmn;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.EnumSet;

/**
 * An adapter whose network can also bid in the exchange auction.
 */
public abstract class ProgrammaticNetworkAdapter extends NetworkAdapter {

    /**
     * Marked nullable, so callers must check the result before reading its app id and token.
     */
    @Nullable
    public abstract ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel);

    public abstract EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities();
}
