package app.config;

/**
 * Source of configuration values that another configuration falls back to for keys it lacks.
 */
public interface FallbackProvider {
    <T> T get(String key, T defaultValue);
}
