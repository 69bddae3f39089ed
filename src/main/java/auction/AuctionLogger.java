/*
 * Each message is built with String.format under Locale.ENGLISH, then prefixed with the placement
 * and ad type, and handed to Logger.debug.
 */
package auction;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;

/**
 * Debug logging for one auction, each message prefixed with the placement name and ad type.
 */
public class AuctionLogger {

    public final String placementName;
    public final Constants.AdType adType;
    public final AuctionAgent agent;

    public AuctionLogger(String placementName, Constants.AdType adType, AuctionAgent agent) {
        this.placementName = placementName;
        this.adType = adType;
        this.agent = agent;
    }

    public String format(String msg) {
        return "AuctionAgent[" + placementName + "/" + adType + "] - " + msg;
    }

    /**
     * With Locale.ENGLISH, numbers keep a dot as the decimal separator on any device locale:
     * "%.2f" with 1.5 gives "1.50", not "1,50".
     */
    public void debug(String fmt, Object... args) {
        Logger.debug(format(String.format(Locale.ENGLISH, fmt, args)));
    }
}
