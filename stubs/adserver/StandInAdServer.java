/*
 * Stand-in for the ad servers the SDK talks to over HTTP, for runs and tests without them: one
 * local server on 127.0.0.1 and a free port. GET /config answers the mediation configuration read
 * from a JSON data file (sample-config.json beside this class, or another file); POST /exchange
 * records the auction request and answers the reply that a second data file
 * (exchange-replies.json beside this class, or another file) keeps under the requested placement
 * id: {"placement id": {"status": 200, "headers": {...}, "body": JSON or text, "delay_ms": 0}};
 * POST /events records each analytics event; any other path counts as a tracking-URL hit and is
 * recorded. "${server}" in both files stands for this server's base URL. pointSdkAtIt() sets the
 * SDK's endpoint properties to this server.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAdServer {

    public static final Path SAMPLE_CONFIG = Path.of("stubs", "adserver", "sample-config.json");
    public static final Path SAMPLE_EXCHANGE_REPLIES = Path.of("stubs", "adserver", "exchange-replies.json");

    public final HttpServer server;
    public final String config;
    public final JSONObject exchangeReplies;
    /**
     * The auction requests received, as JSON text.
     */
    public final List<String> exchangeRequests = new CopyOnWriteArrayList<>();
    /**
     * The analytics events received, as JSON text.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The tracking hits received: method, path and query, and the body when there is one.
     */
    public final List<String> hits = new CopyOnWriteArrayList<>();

    public StandInAdServer(Path configFile, Path exchangeRepliesFile) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        config = Files.readString(configFile).replace("${server}", url(""));
        exchangeReplies = new JSONObject(Files.readString(exchangeRepliesFile).replace("${server}", url("")));
        server.createContext("/config", exchange -> reply(exchange, 200, config));
        server.createContext("/exchange", exchange -> {
            String request = read(exchange.getRequestBody());
            exchangeRequests.add(request);
            JSONObject answer;
            try {
                String placementId = new JSONObject(request).getJSONObject("unit_params").optString("placement_id");
                answer = exchangeReplies.optJSONObject(placementId);
            } catch (JSONException e) {
                answer = null;
            }
            if (answer == null) {
                reply(exchange, 204, "");
                return;
            }
            try {
                Thread.sleep(answer.optLong("delay_ms"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            JSONObject headers = answer.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String name = it.next();
                    exchange.getResponseHeaders().set(name, headers.optString(name));
                }
            }
            Object body = answer.opt("body");
            reply(exchange, answer.optInt("status", 200), body == null ? "" : body.toString());
        });
        server.createContext("/events", exchange -> {
            events.add(read(exchange.getRequestBody()));
            reply(exchange, 200, "");
        });
        server.createContext("/", exchange -> {
            String body = read(exchange.getRequestBody());
            hits.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            reply(exchange, 200, "");
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void pointSdkAtIt() {
        System.setProperty("fairbid.mediation.endpoint", url("/config"));
        System.setProperty("fairbid.events.endpoint", url("/events"));
    }

    /**
     * The ids of the analytics events received, in arrival order.
     */
    public List<Integer> eventIds() {
        List<Integer> ids = new ArrayList<>();
        for (String event : events) {
            try {
                ids.add(new JSONObject(event).getJSONObject("base_params").getInt("event_id"));
            } catch (JSONException e) {
                throw new IllegalStateException("Not an analytics event: " + event, e);
            }
        }
        return ids;
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
