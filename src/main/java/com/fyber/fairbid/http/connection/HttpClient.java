/*
 * Builds one HTTP request from a URL plus an optional handler, JSON body and user-agent source,
 * then runs it on an executor the caller chooses. perform opens the connection with separate
 * connect and read timeouts and writes the body when there is one. It then reads the status,
 * headers and body text and always disconnects. Exceptions during that work are logged and passed
 * to the handler's onError; otherwise onResponse receives the collected values. Each trigger call
 * schedules another perform, so one instance can be run more than once.
 */
package com.fyber.fairbid.http.connection;

import com.fyber.fairbid.http.requests.DefaultUserAgentProvider;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One HTTP request, run on the executor given to {@link #trigger}. With a body it is a POST,
 * otherwise a GET. The response handler, if any, hears every outcome; without one the request is
 * fire-and-forget.
 */
public class HttpClient {

    /**
     * In milliseconds, used for both the connect and the read timeout, so a slow server can hold a
     * worker up to 15 s to connect and up to 15 s for each blocking read.
     */
    private static final int TIMEOUT_MS = 15000;

    public final String url;
    private final ResponseHandler responseHandler;
    private final JsonPostBodyProvider postBodyProvider;
    private final DefaultUserAgentProvider userAgentProvider;

    private HttpClient(Builder builder) {
        this.url = builder.url;
        this.responseHandler = builder.responseHandler;
        this.postBodyProvider = builder.postBodyProvider;
        this.userAgentProvider = builder.userAgentProvider;
    }

    public static Builder createHttpConnectionBuilder(String url) {
        return new Builder(url);
    }

    /**
     * Returns at once; the request and the handler callbacks run on the executor's thread, not on
     * the caller's.
     */
    public void trigger(Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    private void perform() {
        HttpURLConnection connection = null;
        int statusCode;
        Map<String, List<String>> headers;
        String body;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A null provider or a null agent string leaves the connection's default User-Agent in
            // place.
            String userAgent = userAgentProvider != null ? userAgentProvider.getUserAgent() : null;
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (postBodyProvider != null) {
                // The bytes are built before the connection is set up, and their length fixes the
                // streaming size, so the Content-Length sent matches exactly what is written.
                byte[] content = postBodyProvider.getBody();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", postBodyProvider.getContentType());
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content);
                }
            }
            statusCode = connection.getResponseCode();
            headers = connection.getHeaderFields();
            // For a status of 400 or more the error stream is read instead, because getInputStream
            // throws for those codes; a null error stream becomes an empty body.
            body = read(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            Logger.debug("HttpClient - request to " + url + " failed: " + e);
            if (responseHandler != null) {
                responseHandler.onError(e);
            }
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Logger.debug("HttpClient - " + url + " answered " + statusCode);
        if (responseHandler != null) {
            responseHandler.onResponse(statusCode, headers, body);
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 4096-byte chunks and closes it; a null stream gives an
     * empty string.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Hears the outcome of a request: a status with headers and body, or an exception.
     */
    public interface ResponseHandler {
        void onResponse(int statusCode, Map<String, List<String>> headers, String body);

        void onError(Exception e);
    }

    /**
     * Only the URL is required; every other part stays null unless set, and perform treats null as
     * absent.
     */
    public static class Builder {
        private final String url;
        private ResponseHandler responseHandler;
        private JsonPostBodyProvider postBodyProvider;
        private DefaultUserAgentProvider userAgentProvider;

        Builder(String url) {
            this.url = url;
        }

        public Builder withResponseHandler(ResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        public Builder withPostBodyProvider(JsonPostBodyProvider postBodyProvider) {
            this.postBodyProvider = postBodyProvider;
            return this;
        }

        public Builder withUserAgentProvider(DefaultUserAgentProvider userAgentProvider) {
            this.userAgentProvider = userAgentProvider;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
