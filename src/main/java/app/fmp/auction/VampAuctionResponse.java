package app.fmp.auction;

import org.json.JSONObject;

import java.util.Map;

/**
 * An exchange marketplace win handed to the marketplace adapter: the reply body (bid info), its
 * headers (bid meta) and the clearing price.
 */
public class VampAuctionResponse {

    public final JSONObject bidInfo;
    public final Map<String, String> bidMeta;
    public final double price;

    /**
     * The JSON object and map are kept as given, not copied, so later changes by the caller show
     * through.
     */
    public VampAuctionResponse(JSONObject bidInfo, Map<String, String> bidMeta, double price) {
        this.bidInfo = bidInfo;
        this.bidMeta = bidMeta;
        this.price = price;
    }
}
