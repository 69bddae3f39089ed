/*
 * Fires the banner's click tracking URL for every click event whose value is Boolean.TRUE; a false
 * or null value is only logged.
 */
package app.ads.reporting;

import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Logger;

public class BannerClickListener implements EventStream.EventListener {
    public final TrackingEventReporter reporter;
    public final String clickUrl;

    public BannerClickListener(TrackingEventReporter reporter, String clickUrl) {
        this.reporter = reporter;
        this.clickUrl = clickUrl;
    }

    @Override
    public void onEvent(Object result) {
        if ((Boolean) result == Boolean.TRUE) {
            TrackingEventReporter.reportClick(reporter, clickUrl);
        } else {
            Logger.debug("TrackingEventReporter - Click callback not successful");
        }
    }
}
