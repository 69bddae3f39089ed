/*
 * Sends completion tracking for a rewarded ad once the reward future completes with true. It posts
 * a JSON payload to the completion URL on the reporter's executor. The payload holds optional
 * custom parameters from the request's rewarded options, a timestamp in seconds and a SHA512 hash.
 * Any other outcome is only logged.
 */
package app.ads.reporting;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.concurrent.FutureTimeouts;
import app.concurrent.ListenableFuture;
import app.util.AdapterUtils;
import auction.Payload;

public class CompletionReportCallback extends FutureTimeouts.Callback {
    public final TrackingEventReporter reporter;
    public final String completionUrl;
    public final MediationRequest request;

    public CompletionReportCallback(TrackingEventReporter reporter, ListenableFuture future, String completionUrl, MediationRequest request) {
        super(future);
        this.reporter = reporter;
        this.completionUrl = completionUrl;
        this.request = request;
    }

    @Override
    public void onComplete(Object result, Exception exception) {
        // Only the exact Boolean.TRUE instance passes. False, null or a failed future go to the
        // log branch, where exception may be null.
        if (result == Boolean.TRUE) {
            RewardedOptions rewardedOptions = request.rewardedOptions;
            Payload payload = new Payload();
            if (rewardedOptions != null) {
                try {
                    Map<String, String> customParameters = rewardedOptions.getCustomParameters();
                    // Missing or empty custom parameters leave the key out of the payload; a
                    // JSONException here also just skips them.
                    if (customParameters != null && !customParameters.isEmpty()) {
                        JSONObject object = new JSONObject(customParameters);
                        payload.json.put("custom_parameters", object);
                    }
                } catch (JSONException ignored) {
                    // custom parameters are optional
                }
            }
            try {
                Date date = new Date();
                // Epoch milliseconds divided by 1000; for example, 5000 ms becomes 5.
                payload.json.put("timestamp", date.getTime() / 1000L);
                String formattedDate = Payload.dateFormat.format(date);
                // The hash input is the completion URL, then the date formatted by
                // Payload.dateFormat, then a constant suffix, joined with no separator.
                String hashValue = AdapterUtils.hash(String.format(Locale.ENGLISH, "%s%sYOUR_HASH_SALT", completionUrl, formattedDate), "SHA512");
                payload.json.put("hash_value", hashValue);
            } catch (JSONException ignored) {
                // the request is sent without the hash
            }
            Logger.automation("Reporting 'completion': " + completionUrl);
            HttpClient.createHttpConnectionBuilder(completionUrl).withPostBodyProvider(new JsonPostBodyProvider(payload.json)).build()
                    .trigger(reporter.executor);
        } else {
            Logger.debug("TrackingEventReporter - Completion callback not successful - " + exception);
        }
    }
}
