package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the adapters and the SDK: reflection, versions, screen, manifest,
 * JSON, hashing, error handling and device data.
 */
public final class AdapterUtils {

    /**
     * group(1) is the major version, e.g. "8" in "8.1.0".
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\..*");

    /**
     * Advertising id and limit-tracking flag, once looked up.
     */
    private static volatile StringBooleanPair advertisingInfo;

    private AdapterUtils() {
    }

    /**
     * String value of a static field read by reflection, or the default when it cannot be read.
     */
    public static String getBuildConstant(String className, String fieldName, String defaultValue) {
        // Any failure gives the default: a missing class, a missing or non-public field, or an
        // instance field. A null value yields the text "null".
        try {
            Field field = Class.forName(className).getField(fieldName);
            return String.valueOf(field.get(null));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isClassAvailable(String className) {
        try {
            // Throwable is caught, so linkage or initializer errors from a class that is present
            // but fails to load also give false.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Dotted numeric compare, e.g. "11.12.3" is at least "11.12.2"; non-numeric parts count as 0.
     */
    public static boolean isVersionAtLeast(String version, String minimum) {
        // split takes a regex, hence the escaped dot.
        String[] parts = version.split("\\.");
        String[] minParts = minimum.split("\\.");
        // Missing parts count as 0, so "8.1" equals "8.1.0" and passes.
        for (int i = 0; i < Math.max(parts.length, minParts.length); i++) {
            int part = i < parts.length ? parseLeadingInt(parts[i]) : 0;
            int minPart = i < minParts.length ? parseLeadingInt(minParts[i]) : 0;
            if (part != minPart) {
                // The first differing part decides. For "11.2" against "11.10", 2 < 10 gives
                // false, where a text compare would give true.
                return part > minPart;
            }
        }
        return true;
    }

    private static int parseLeadingInt(String text) {
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        // Only leading digits count: "3-beta" gives 3 and "rc1" gives 0. A digit run too long for
        // an int throws NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
    }

    public static int toPixels(Context context, int dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Screen width in pixels; a null context uses the system resources.
     */
    public static int getScreenWidth(Context context) {
        return resourcesOf(context).getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels; a null context uses the system resources.
     */
    public static int getScreenHeight(Context context) {
        return resourcesOf(context).getDisplayMetrics().heightPixels;
    }

    private static Resources resourcesOf(Context context) {
        return context != null ? context.getResources() : Resources.getSystem();
    }

    /**
     * Whether the app's manifest declares the activity class.
     */
    public static boolean isActivityDeclared(Context context, String activityClassName) {
        try {
            // GET_ACTIVITIES is required; without it info.activities is null. activity.name is
            // fully qualified, so the argument must be too.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    if (activityClassName.equals(activity.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.trace(e);
        }
        return false;
    }

    /**
     * Debuggable app builds ask the networks for test ads.
     */
    public static boolean isTestMode(Context context) {
        // This is the debuggable flag of the app build, not a device or SDK setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Top-level entries of the object; empty for null.
     */
    public static Map<String, Object> parseMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept as org.json returns them: nested JSONObject and JSONArray stay
                // as they are, and JSON null stays JSONObject.NULL.
                map.put(key, json.opt(key));
            }
        }
        return map;
    }

    /**
     * The named child object, or an empty one; never null.
     */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        // A key holding a non-object value also gives an empty object. That object is new on each
        // call and is not attached to json.
        JSONObject child = json.optJSONObject(key);
        return child != null ? child : new JSONObject();
    }

    /**
     * Lowercase hex digest of the UTF-8 text, e.g. with "SHA512"; null if the algorithm is unknown.
     */
    public static String hash(String text, String algorithm) {
        try {
            // A null text throws inside the try, so it also returns null.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Locale.ENGLISH keeps the digits ASCII under any default locale. Negative bytes
                // print as two digits, e.g. -1 as ff.
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.error("AdapterUtils - cannot hash with " + algorithm, e);
            return null;
        }
    }

    public static void handleError(Throwable error) {
        Logger.error("Unhandled error in an SDK task", error);
    }

    /**
     * Whether a fatal SDK error should end the process; it never does.
     */
    public static boolean shouldExitProcess(Context context) {
        return false;
    }

    /**
     * Auto-request is on unless the lowest bit of the config flags is set; it applies to every ad
     * type.
     */
    public static boolean isAutoRequestEnabled(FairBid.Settings config, Constants.AdType adType) {
        // adType is ignored. Flags 0 or 2 enable auto-request; 1 or 3 disable it.
        return (config.flags & 1) == 0;
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getAmazonDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    /**
     * Country of the mobile network, else of the SIM, else of the locale.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getNetworkCountryIso() : null;
        // Null and empty both fall through to the next source. With no telephony service, the SIM
        // lookup is skipped.
        if (TextUtils.isEmpty(country) && telephony != null) {
            country = telephony.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            Locale locale = getLocale(context);
            country = locale != null ? locale.getCountry() : null;
        }
        // May still be empty or null when the locale has no country.
        return country;
    }

    /**
     * The first configured locale; may be null.
     */
    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // getLocales exists from API level 24; older releases have only the single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            return configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The mask drops the other screenLayout bits; LARGE and XLARGE both count as a tablet.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The advertising id found by {@link #isAdvertisingIdAvailable}, or null.
     */
    public static String getAdvertisingId(Context context) {
        // Reads the cache only; it stays null until a lookup has finished with a result.
        StringBooleanPair info = advertisingInfo;
        return info != null ? info.string : null;
    }

    /**
     * The limit-tracking flag found by {@link #isAdvertisingIdAvailable}; false when unknown.
     */
    public static boolean isLimitAdTrackingEnabled(Context context) {
        StringBooleanPair info = advertisingInfo;
        return info != null && info.flag;
    }

    /**
     * Looks the advertising id up from the Play services ad-id service on a background thread; the
     * future tells whether one was found.
     */
    public static Future<Boolean> isAdvertisingIdAvailable(final Context context) {
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            // Only a non-null result is cached, so a failed lookup is tried again on the next
            // call. Concurrent calls may each look up, and the last write wins.
            if (advertisingInfo == null) {
                // Binding and unbinding both use the application context.
                advertisingInfo = lookUpAdvertisingInfo(context.getApplicationContext());
            }
            return advertisingInfo != null && advertisingInfo.string != null;
        });
        // A daemon thread does not hold up VM shutdown if the lookup blocks. Each call starts a
        // new thread.
        Thread thread = new Thread(task, "AdvertisingIdLookup");
        thread.setDaemon(true);
        thread.start();
        // An exception from the lookup surfaces from the future's get as an ExecutionException.
        return task;
    }

    private static StringBooleanPair lookUpAdvertisingInfo(Context context) throws Exception {
        final String gms = "com.google.android.gms";
        try {
            // Returns null when Play services are not installed, before any bind is tried.
            context.getPackageManager().getPackageInfo(gms, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage(gms);
        BinderConnection connection = new BinderConnection();
        // A refused bind returns null; the finally below covers only a bound service.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        try {
            // Only reached from the lookup thread started in isAdvertisingIdAvailable.
            IBinder binder = connection.takeBinder();
            Parcel idReply = transact(binder, 1, false);
            String id = idReply.readString();
            // Each reply is recycled right after it is read, since transact leaves that to the
            // caller.
            idReply.recycle();
            Parcel limitReply = transact(binder, 2, true);
            boolean limited = limitReply.readInt() != 0;
            limitReply.recycle();
            return new StringBooleanPair(id, limited);
        } finally {
            // Unbinds even when a transaction throws.
            context.unbindService(connection);
        }
    }

    /**
     * Calls the ad-id service: code 1 answers the id, code 2 (with a "true" argument) the
     * limit-tracking flag. The caller reads and recycles the reply.
     */
    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            if (withFlag) {
                // The argument must come after the interface token.
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows an error the service reported before the reply is read.
            reply.readException();
            return reply;
        } finally {
            // Only the request parcel is recycled here; the reply goes to the caller.
            data.recycle();
        }
    }

    /**
     * Collector type stored by the tracking and analytics code.
     */
    public static class MetricsCollector extends app.util.MetricsCollector {
    }
}
