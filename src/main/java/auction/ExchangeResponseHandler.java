package auction;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Turns the exchange's HTTP outcome into the auction's response future. A 2xx JSON reply sets the
 * future; a 204 (no fill), any other status, an IO error or a body that is not JSON fails it. The
 * status code (-1 until one is read) and the request or parse error are recorded before the future
 * completes, so whoever waits on it can read them.
 */
public class ExchangeResponseHandler implements HttpClient.ResponseHandler {

    public final SettableFuture<ExchangeResponse> future;
    public volatile int statusCode = -1;
    public volatile Exception exception;

    public ExchangeResponseHandler(SettableFuture<ExchangeResponse> future) {
        this.future = future;
    }

    @Override
    public void onResponse(int statusCode, Map<String, List<String>> headers, String body) {
        // Stored before the future completes, and volatile, so a waiter woken by the future reads
        // the code.
        this.statusCode = statusCode;
        // Checked before the 2xx range that contains 204, so an empty no-fill body is never
        // parsed.
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            future.setException(new Exception("No content"));
        } else if (statusCode < 200 || statusCode >= 300) {
            // The exception field stays null here. Only onError records an exception.
            future.setException(new Exception("The exchange replied with HTTP status " + statusCode));
        } else {
            try {
                future.set(new ExchangeResponse(new JSONObject(body), headers));
            } catch (JSONException e) {
                // A parse error goes through onError so it is recorded like an IO error.
                // statusCode keeps the 2xx code.
                onError(e);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        // Set before the future fails, so the future's listeners see it.
        exception = e;
        future.setException(e);
    }
}
