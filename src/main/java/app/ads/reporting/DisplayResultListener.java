/*
 * Turns a failed display result into an analytics event through reporter.reportEvent. A TIMEOUT
 * error type is reported as TIMEOUT with no reason. Any other failure, including a null error
 * object, is reported as ERROR with the result's error message. Successful results produce nothing
 * here; ImpressionReportListener reports SUCCESS.
 */
package app.ads.reporting;

import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.mediation.parser.PlacementResult;

public class DisplayResultListener implements EventStream.EventListener {

    public final PlacementResult ad;
    public final TrackingEventReporter reporter;
    public final MediationRequest request;

    public DisplayResultListener(TrackingEventReporter reporter, PlacementResult ad, MediationRequest request) {
        this.reporter = reporter;
        this.ad = ad;
        this.request = request;
    }

    @Override
    public void onEvent(Object o) {
        DisplayResult result = (DisplayResult) o;
        Logger.debug("TrackingEventReporter - DisplayResult: " + result);
        if (!result.isSuccess()) {
            DisplayResult.Error error = result.getError();
            if (error != null && error.getErrorType() == DisplayResult.ErrorType.TIMEOUT) {
                reporter.reportEvent(TrackingEventReporter.DisplayOutcome.TIMEOUT, ad, null);
            } else {
                String errorMessage = result.getErrorMessage();
                reporter.reportEvent(TrackingEventReporter.DisplayOutcome.ERROR, ad, errorMessage);
            }
        }
    }
}
