package app.sdk.core.mediation.exchange;

import app.mediation.parser.PlacementResult;

import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * Ties an exchange marketplace fetch to the request and placement result it was made for.
 */
public class ExchangeFetchListener {

    public final MediationRequest request;
    public final PlacementResult placementResult;

    public ExchangeFetchListener(MediationRequest request, PlacementResult placementResult) {
        // Both references are kept as given, without null checks.
        this.request = request;
        this.placementResult = placementResult;
    }
}
