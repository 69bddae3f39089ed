package auction;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A JSON request body under construction. dateFormat formats the date that the completion report
 * hashes together with its URL: pattern "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH, UTC
 * (e.g. 2023-11-14T22:13:20Z); a server checking the hash must use the same. It is shared, so
 * formatting is synchronized.
 */
public class Payload {

    /**
     * SimpleDateFormat keeps mutable state. Only formatting goes through the synchronized override
     * below; parse calls are not serialized.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH) {
        {
            // The 'Z' in the pattern is a literal, so the time zone has to be UTC for the suffix
            // to hold.
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    /**
     * Filled in place by whoever builds the request.
     */
    public final JSONObject json = new JSONObject();
}
