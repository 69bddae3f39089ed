/*
 * Builds the parts of an exchange request on top of the json body inherited from Payload. The two
 * bid methods each turn a list into a JSONArray, returned as Object so it can be put into that
 * body. DeviceInfo keeps only the context and reads each value anew on every call, from
 * AdapterUtils, Build, the default Locale, TelephonyManager and the package manager.
 */
package auction;

import app.concurrent.FutureTimeouts;
import app.mediation.parser.PlacementResult;
import app.util.AdapterUtils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * The exchange request body (json, filled by the AuctionAgent), the marketplace's auction
 * parameters and the device data the body carries. The bid lists hold one object per local
 * waterfall fill and per programmatic network.
 */
public class ExchangeRequestParams extends Payload {

    public final MarketplaceAuctionParameters auctionParameters;
    /**
     * Built during construction from MediationManager.getInstance(), so the mediation manager
     * instance must be set before any ExchangeRequestParams is created.
     */
    public final DeviceInfo deviceInfo = new DeviceInfo(MediationManager.getInstance().contextRef.getApp());

    public ExchangeRequestParams(MarketplaceAuctionParameters auctionParameters) {
        this.auctionParameters = auctionParameters;
    }

    /**
     * One {"network", "instance_id", "price"} object per successful fetch of the local waterfall.
     */
    public Object getMediationBids(PlacementResult placementResult) throws JSONException {
        // Results with a null fetch result or a failed fetch are skipped; if none succeeded, the
        // array is empty rather than null.
        JSONArray bids = new JSONArray();
        for (NetworkResult result : placementResult.results) {
            if (result.getFetchResult() != null && result.getFetchResult().isSuccess()) {
                bids.put(new JSONObject()
                        .put("network", result.getNetwork().name)
                        .put("instance_id", result.getNetwork().getPlacementId())
                        .put("price", result.getPricingValue()));
            }
        }
        return bids;
    }

    /**
     * One {"network", "app_id", "placement_id", "token", "instance_data"} object per network.
     */
    public Object getProgrammaticBids(List<ProgrammaticNetworkInfo> infos) throws JSONException {
        // Every info gets an entry, with no filtering. When instanceData is null, org.json's put
        // with a null value removes the key, so "instance_data" is left out of that object.
        JSONArray bids = new JSONArray();
        for (ProgrammaticNetworkInfo info : infos) {
            bids.put(new JSONObject()
                    .put("network", info.networkName)
                    .put("app_id", info.appId)
                    .put("placement_id", info.placementId)
                    .put("token", info.token)
                    .put("instance_data", info.instanceData == null ? null : new JSONObject(info.instanceData)));
        }
        return bids;
    }

    /**
     * Device, app and carrier data for the request; null where it is not known (e.g. location).
     */
    public static class DeviceInfo {
        public final Context context;

        public DeviceInfo(Context context) {
            this.context = context;
        }

        public String getBundleId() {
            return AdapterUtils.getBundleId(context);
        }

        public String getAdvertisingId() {
            return AdapterUtils.getAdvertisingId(context);
        }

        public Boolean isLimitTrackingEnabled() {
            return AdapterUtils.isLimitAdTrackingEnabled(context);
        }

        public int getHeight() {
            return AdapterUtils.getScreenHeight(context);
        }

        public int getWidth() {
            return AdapterUtils.getScreenWidth(context);
        }

        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        public String getDeviceModel() {
            return Build.MODEL;
        }

        public List<String> getInputLanguages() {
            return null;
        }

        /**
         * The first three digits of the network operator code, e.g. "262" of "26201".
         */
        public String getMobileCountryCode() {
            // Needs more than three characters: "26201" gives "262", while "" (no telephony
            // service or no operator) or a bare "262" gives null.
            String operator = getNetworkOperator();
            return operator.length() > 3 ? operator.substring(0, 3) : null;
        }

        /**
         * The digits after the first three: "26201" gives "01"; the same length rule returns null
         * for three or fewer characters.
         */
        public String getMobileNetworkCode() {
            String operator = getNetworkOperator();
            return operator.length() > 3 ? operator.substring(3) : null;
        }

        public String getNetwork() {
            return FutureTimeouts.getConnectionType(context);
        }

        public String getLatitudeLongitude() {
            return null;
        }

        public Double getVerticalAccuracy() {
            return null;
        }

        public Double getHorizontalAccuracy() {
            return null;
        }

        public Long getTimeAccuracy() {
            return null;
        }

        public String getCarrier() {
            // Null when there is no telephony service or the operator name is empty, so an empty
            // string never reaches the request.
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = telephony == null ? null : telephony.getNetworkOperatorName();
            return TextUtils.isEmpty(carrier) ? null : carrier;
        }

        public String getAppVersion() {
            // versionCode is sent as a string; any failure, such as the package lookup throwing,
            // yields null instead of propagating.
            try {
                return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns "" instead of null, so the country and network code getters can call length()
         * without a null check.
         */
        private String getNetworkOperator() {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony == null ? null : telephony.getNetworkOperator();
            return operator == null ? "" : operator;
        }
    }
}
