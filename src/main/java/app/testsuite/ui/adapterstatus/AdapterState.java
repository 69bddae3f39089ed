package app.testsuite.ui.adapterstatus;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fyber.fairbid.mediation.Network;

import java.util.Collections;
import java.util.List;

import mediation.waterfall.SdkStartupError;

/**
 * The integration status of one network adapter as the test suite shows it. The mutable checks
 * are filled in on background threads and read on the main thread.
 */
public class AdapterState {
    /**
     * Fixed at construction. The checks below start false or empty, so isHealthy stays false until
     * configured and credentialsFound are set.
     */
    public final boolean sdkIntegrated;
    @Nullable
    public final SdkStartupError startupError;
    public final Network network;
    public final String marketingName;
    public final Class<?> adapterClass;
    @DrawableRes
    public final int iconRes;
    /**
     * The SDK's marketing version, or "" when the SDK is not on board.
     */
    public final String sdkDetail;
    @StringRes
    public final int placementsLabelRes;

    public volatile boolean configured = false;
    public volatile boolean credentialsFound = false;
    /**
     * Each of these lists starts as an immutable empty list, so a result must be stored by
     * assigning a new list, not by adding to this one.
     */
    public volatile List<String> credentials = Collections.emptyList();
    public volatile List<String> missingActivities = Collections.emptyList();
    public volatile List<String> missingPermissions = Collections.emptyList();
    /**
     * True when the adapter supports a test mode.
     */
    public volatile boolean testModeSupported = false;
    public volatile boolean testModeEnabled = false;
    public volatile boolean emulator = false;

    public AdapterState(boolean sdkIntegrated, @Nullable SdkStartupError startupError, Network network,
                        String marketingName, Class<?> adapterClass, @DrawableRes int iconRes,
                        String sdkDetail, @StringRes int placementsLabelRes) {
        this.sdkIntegrated = sdkIntegrated;
        this.startupError = startupError;
        this.network = network;
        this.marketingName = marketingName;
        this.adapterClass = adapterClass;
        this.iconRes = iconRes;
        this.sdkDetail = sdkDetail;
        this.placementsLabelRes = placementsLabelRes;
    }

    /**
     * Sets only whether test mode is supported; testModeEnabled is left as it is.
     */
    public void setTestMode(boolean supported) {
        this.testModeSupported = supported;
    }

    public void setEmulator(boolean emulator) {
        this.emulator = emulator;
    }

    public boolean hasMissingActivities() {
        return !missingActivities.isEmpty();
    }

    public boolean hasMissingPermissions() {
        return !missingPermissions.isEmpty();
    }

    /**
     * True when none of the five checks the network list reports has failed.
     */
    public boolean isHealthy() {
        // Test mode, the emulator flag and startupError do not count toward health.
        return sdkIntegrated && configured && credentialsFound && !hasMissingActivities() && !hasMissingPermissions();
    }
}
