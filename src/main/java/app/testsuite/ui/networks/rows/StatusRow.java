package app.testsuite.ui.networks.rows;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * One integration check on the network status screen. An expandable row reveals its detail text
 * when tapped.
 */
public class StatusRow {
    @StringRes
    public final int titleRes;
    @DrawableRes
    public final int iconRes;
    public final boolean failed;
    public final boolean expandable;
    @Nullable
    public final String detail;

    /**
     * The detail is shown only when expandable is true and detail is not null; a failed row gets
     * the error text style.
     */
    public StatusRow(@StringRes int titleRes, @DrawableRes int iconRes, boolean failed, boolean expandable, @Nullable String detail) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.failed = failed;
        this.expandable = expandable;
        this.detail = detail;
    }
}
