/*
 * Reacts to the ad-displayed future. When it completes with Boolean.TRUE, it sends a SUCCESS
 * analytics event unless the request is a refresh, and fires the impression URL on the reporter's
 * executor. A false or null value does nothing beyond the debug log.
 */
package app.ads.reporting;

import android.text.TextUtils;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.mediation.parser.PlacementResult;

public class ImpressionReportListener implements SettableFuture.Listener {
    public final TrackingEventReporter reporter;
    public final MediationRequest request;
    public final PlacementResult ad;
    public final String impressionUrl;

    public ImpressionReportListener(TrackingEventReporter reporter, MediationRequest request, PlacementResult ad, String impressionUrl) {
        this.reporter = reporter;
        this.request = request;
        this.ad = ad;
        this.impressionUrl = impressionUrl;
    }

    @Override
    public void onComplete(Object o, Throwable error) {
        // The throwable is not inspected; only the boolean value decides.
        Boolean result = (Boolean) o;
        Logger.debug("TrackingEventReporter - result: " + result);
        if (result == Boolean.TRUE) {
            // Success analytics are skipped when the request is a refresh, but the impression
            // URL is still fired.
            if (!request.refresh) {
                reporter.reportEvent(TrackingEventReporter.DisplayOutcome.SUCCESS, ad, null);
            }

            // A null or empty URL only logs; the analytics event above does not depend on it.
            if (!TextUtils.isEmpty(impressionUrl)) {
                Logger.automation("Reporting 'impression': " + impressionUrl);
                HttpClient.createHttpConnectionBuilder(impressionUrl).build().trigger(reporter.executor);
            } else {
                Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found");
            }
        }
    }
}
