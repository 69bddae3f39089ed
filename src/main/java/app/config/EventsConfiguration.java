package app.config;

/**
 * Analytics events switches: "enabled", and "&lt;event id&gt;" mapped to false for each disabled
 * event.
 */
public class EventsConfiguration extends AdTypeConfiguration {
}
