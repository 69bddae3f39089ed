package mediation.waterfall;

/**
 * Two startup error kinds; the enum carries no data or behavior.
 */
public enum SdkStartupError {
    SDK_NOT_INTEGRATED,
    CLEAR_TEXT_PERMITTED_IS_FALSE
}
