package app.config;

/**
 * Settings of one ad unit ("tta", "auction_timeout"), falling back to its ad type's SDK section.
 */
public class AdUnitConfiguration extends AdTypeConfiguration {

    /**
     * Empty, so every lookup gives the caller's default.
     */
    public static final AdUnitConfiguration DEFAULT = new AdUnitConfiguration();
}
