/*
 * Listens for ad events and, for each display not shown directly whose placement has a fill,
 * attaches tracking listeners to its AdDisplay. Impression and display-result listeners are always
 * added. A click listener is added when a click URL exists, and a completion listener for rewarded
 * ads with a completion URL. Those listeners call back into reportEvent for analytics and into
 * reportClick, or their own HTTP calls, for tracking URLs.
 */
package app.ads.reporting;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.mediation.parser.PlacementResult;
import app.util.AdapterUtils;
import mediation.waterfall.TrackingUrls;

import java.util.concurrent.ExecutorService;

/**
 * Reports the impression, click and completion tracking URLs of displayed ads
 * and logs their display outcome.
 */
public class TrackingEventReporter implements EventStream.EventListener {

    /**
     * Runs every listener registered in onEvent and every tracking HTTP request the callbacks
     * trigger.
     */
    public final ExecutorService executor;
    public final AnalyticsTracker eventLogger;
    public final AdapterUtils.MetricsCollector trackingSender;

    public enum DisplayOutcome {
        SUCCESS, ERROR, TIMEOUT
    }

    public TrackingEventReporter(ExecutorService executor, AnalyticsTracker eventLogger, AdapterUtils.MetricsCollector trackingSender) {
        this.executor = executor;
        this.eventLogger = eventLogger;
        this.trackingSender = trackingSender;
    }

    @Override
    public void onEvent(@NonNull Object o) {
        AdEvent.Base base = (AdEvent.Base) o;
        // kind 1 is a display event
        if (base.getKind() == 1) {
            AdEvent.DisplayEvent displayEvent = (AdEvent.DisplayEvent) base;
            // Directly shown ads and placements without a fill get no tracking listeners.
            if (!displayEvent.shownDirectly) {
                PlacementResult result = displayEvent.placementResult;
                AdDisplay adDisplay = displayEvent.adDisplay;
                MediationRequest request = displayEvent.request;
                if (!result.hasFill()) {
                    return;
                }
                Constants.AdType adType = result.placement.adType;
                // Banners count every click event through a stream listener. Other ad types listen
                // only on the click stream's firstEventFuture.
                boolean isClickModel = (adType == Constants.AdType.BANNER);
                TrackingUrls trackingUrls = result.fillResult.getTrackingUrls();

                String impressionUrl =
                    trackingUrls.impressionUrl;
                adDisplay.adDisplayedListener.addListener(new ImpressionReportListener(this, request, result, impressionUrl), executor);
                adDisplay.displayEventStream.addListener(new DisplayResultListener(this, result, request), executor);
                String clickUrl = trackingUrls.clickUrl;
                if (!TextUtils.isEmpty(clickUrl)) {
                    if (isClickModel) {
                        adDisplay.clickEventStream.addListener(new BannerClickListener(this, clickUrl), executor);
                    } else {
                        AbstractFuture clickListener = adDisplay.clickEventStream.firstEventFuture;
                        clickListener.listeners.add(new ClickReportCallback(this, clickListener, clickUrl), executor);
                    }
                }

                String completionUrl = trackingUrls.completionUrl;
                // Both conditions must hold; for example, an interstitial with a completion URL
                // gets no completion listener.
                if (!TextUtils.isEmpty(completionUrl) && adType == Constants.AdType.REWARDED) {
                    AbstractFuture rewardListener = adDisplay.rewardListener;
                    rewardListener.listeners.add(new CompletionReportCallback(this, rewardListener, completionUrl, request), executor);
                }
            }
        }
    }

    /**
     * Sends one analytics event per outcome, each with its own event id, plus the two time
     * differences computed below. ERROR also carries the reason under error_message, which may be
     * null.
     */
    public final void reportEvent(@NonNull DisplayOutcome outcome, @NonNull PlacementResult ad, @Nullable String errorReason) {
        long currentTimeMillis = System.currentTimeMillis();
        // For example, now 10000 with endTime 9000 and startTime 8000 gives sinceRequest 1000 and
        // sinceFill 2000.
        long sinceRequest = currentTimeMillis - ad.endTime;
        long sinceFill = currentTimeMillis - ad.startTime;
        switch (outcome) {
            case SUCCESS: {
                AnalyticsEvent event = eventLogger.withAgeLatency(eventLogger.eventFactory.createEvent(2310, 1), ad, sinceRequest, sinceFill);
                eventLogger.eventSender.send(event);
                break;
            }
            case ERROR: {
                AnalyticsEvent event = eventLogger.withAgeLatency(eventLogger.eventFactory.createEvent(2322, 1), ad, sinceRequest, sinceFill);
                event.customParams.put("error_message", errorReason);
                eventLogger.eventSender.send(event);
                break;
            }
            case TIMEOUT: {
                AnalyticsEvent event = eventLogger.withAgeLatency(eventLogger.eventFactory.createEvent(2323, 1), ad, sinceRequest, sinceFill);
                eventLogger.eventSender.send(event);
                break;
            }
        }
    }

    /**
     * Static, so click callbacks need only the reporter. It fires the click URL with no body on
     * that reporter's executor; BannerClickListener and ClickReportCallback both use it.
     */
    public static void reportClick(TrackingEventReporter sender, String clickUrl) {
        Logger.automation("Reporting 'click': " + clickUrl);
        HttpClient.createHttpConnectionBuilder(clickUrl).build().trigger(sender.executor);
    }
}
