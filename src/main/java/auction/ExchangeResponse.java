package auction;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A 2xx exchange reply: its JSON body and its headers, looked up without regard to case.
 */
public class ExchangeResponse {

    public final JSONObject body;
    public final Map<String, String> headers;

    /**
     * Keeps the first value of each header; a null header name (the status line) is skipped.
     */
    public ExchangeResponse(JSONObject body, Map<String, List<String>> rawHeaders) {
        this.body = body;
        // A case-insensitive map, so "Content-Type" and "content-type" find the same entry. Of
        // keys differing only in case, the first one seen wins.
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A null header map leaves the headers empty. Entries whose value list is null or empty
        // are skipped.
        if (rawHeaders != null) {
            for (Map.Entry<String, List<String>> header : rawHeaders.entrySet()) {
                if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()
                        && !headers.containsKey(header.getKey())) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
        }
    }
}
