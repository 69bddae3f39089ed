package app.analytics.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The plugin framework the SDK runs in, when there is one.
 */
public class PluginParams {

    public final PluginFramework framework;
    public final String frameworkVersion;
    public final String pluginSdkVersion;

    public PluginParams(PluginFramework framework, String frameworkVersion, String pluginSdkVersion) {
        this.framework = framework;
        this.frameworkVersion = frameworkVersion;
        this.pluginSdkVersion = pluginSdkVersion;
    }

    /**
     * Frameworks by the name set in Framework.framework, which is also the wire value.
     */
    public enum PluginFramework {
        UNITY("unity3d"), AIR("air"), CORDOVA("cordova");

        /**
         * Keyed by wire value, so "unity3d" finds UNITY. The lookup is case-sensitive, and any
         * other name gives null.
         */
        public static final Map<String, PluginFramework> byName;

        static {
            // Enum constants exist before this static block runs, so values() is complete here.
            Map<String, PluginFramework> map = new HashMap<>();
            for (PluginFramework framework : values()) {
                map.put(framework.value, framework);
            }
            // Read-only, so callers cannot add or replace entries.
            byName = Collections.unmodifiableMap(map);
        }

        public final String value;

        PluginFramework(String value) {
            this.value = value;
        }
    }
}
