package app.analytics.dispatch;

import android.text.TextUtils;

import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.Executor;

import org.json.JSONObject;

import app.analytics.AnalyticsEvent;
import app.config.EventsConfiguration;

/**
 * POSTs analytics events as JSON to the events endpoint on the executor, dropping the ones the
 * events configuration disables ("enabled" false, or "&lt;event id&gt;" false). Without an
 * endpoint nothing is sent.
 */
public class EventSender {

    public final EventsConfiguration configuration;
    public final String endpointUrl;
    public final Executor executor;

    public EventSender(EventsConfiguration configuration, String endpointUrl, Executor executor) {
        this.configuration = configuration;
        this.endpointUrl = endpointUrl;
        this.executor = executor;
    }

    /**
     * Missing configuration keys default to true, so an event is sent unless a switch turns it
     * off. The per-event key is the decimal event id: event 1000 is checked under "1000".
     */
    public void send(AnalyticsEvent event) {
        int eventId = event.baseParams.eventId;
        // A null or empty endpoint drops every event, with only a debug log and no error to the
        // caller.
        if (TextUtils.isEmpty(endpointUrl)
                || !configuration.get("enabled", true)
                || !configuration.get(String.valueOf(eventId), true)) {
            Logger.debug("EventSender - event " + eventId + " not sent");
            return;
        }
        JSONObject json = new JSONObject(event.toMap());
        // The POST is handed to the executor, so send does not wait for it.
        HttpClient.createHttpConnectionBuilder(endpointUrl)
                .withPostBodyProvider(new JsonPostBodyProvider(json))
                .build()
                .trigger(executor);
    }
}
