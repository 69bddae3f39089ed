/*
 * Reports a click when the watched future completes. With no exception, the URL goes through
 * TrackingEventReporter.reportClick; otherwise the exception is logged and nothing is sent. The
 * result value itself is not inspected.
 */
package app.ads.reporting;

import com.fyber.fairbid.internal.Logger;

import app.concurrent.FutureTimeouts;
import app.concurrent.ListenableFuture;

public class ClickReportCallback extends FutureTimeouts.Callback {
    public final TrackingEventReporter reporter;
    public final String clickUrl;

    public ClickReportCallback(TrackingEventReporter reporter, ListenableFuture future, String clickUrl) {
        super(future);
        this.reporter = reporter;
        this.clickUrl = clickUrl;
    }

    @Override
    public void onComplete(Object result, Exception exception) {
        if (exception == null) {
            TrackingEventReporter.reportClick(reporter, clickUrl);
        } else {
            Logger.debug("TrackingEventReporter - Click callback not successful - " + exception);
        }
    }
}
