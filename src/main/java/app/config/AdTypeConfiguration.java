package app.config;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Key-value configuration section with one fallback link: a key whose own value is null (or JSON
 * null) is looked up in the fallback, then the caller's default is used.
 */
public class AdTypeConfiguration implements FallbackProvider {

    /**
     * Written directly by the parsers; a HashMap because absent JSON keys are stored as null.
     */
    public final Map<String, Object> values = new HashMap<>();

    /**
     * Volatile so a fallback set on one thread is seen by get on others without locking.
     */
    private volatile FallbackProvider fallback;

    public AdTypeConfiguration() {
    }

    /**
     * Copies every top-level key of the section; a null section gives an empty configuration.
     */
    public AdTypeConfiguration(@Nullable JSONObject section) {
        if (section != null) {
            Iterator<String> keys = section.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are stored as the JSON library returns them: nested objects and arrays
                // stay JSON types.
                values.put(key, section.opt(key));
            }
        }
    }

    /**
     * A found Number is converted to the box type of a Number default, since JSON may give a
     * Long or Double where the caller unboxes an int.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = values.get(key);
        if (value == null || value == JSONObject.NULL) {
            // Read once, so a concurrent setFallbackProvider cannot change the link between the
            // null check and the call.
            FallbackProvider provider = fallback;
            return provider != null ? provider.get(key, defaultValue) : defaultValue;
        }
        // Conversion can narrow. A stored Long 30 with default 5 gives Integer 30, and a Double
        // 2.7 gives 2.
        if (defaultValue instanceof Number && value instanceof Number) {
            Number number = (Number) value;
            if (defaultValue instanceof Integer) {
                value = number.intValue();
            } else if (defaultValue instanceof Long) {
                value = number.longValue();
            } else if (defaultValue instanceof Double) {
                value = number.doubleValue();
            } else if (defaultValue instanceof Float) {
                value = number.floatValue();
            }
        }
        // A found value of the wrong type gives the caller's default without asking the fallback.
        // For example, "30" with default 5 gives 5. A null default accepts any type.
        if (defaultValue != null && !defaultValue.getClass().isInstance(value)) {
            return defaultValue;
        }
        return (T) value;
    }

    /**
     * Makes the given section the fallback for keys this one lacks; own values still win.
     */
    public void applyDefaults(AdTypeConfiguration defaults) throws ConfigurationException {
        if (defaults == null) {
            throw new ConfigurationException("No default configuration");
        }
        // Replaces any earlier link, since there is one fallback only.
        fallback = defaults;
    }

    public void setFallbackProvider(FallbackProvider provider) throws ProviderException {
        // Only a direct self-link is rejected, so chains must end for get to return.
        if (provider == null || provider == this) {
            throw new ProviderException("Invalid fallback provider");
        }
        fallback = provider;
    }

    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }

    public static class ProviderException extends Exception {
        public ProviderException(String message) {
            super(message);
        }
    }
}
