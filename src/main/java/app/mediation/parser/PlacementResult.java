/*
 * Holds the outcome of mediating one placement for one request: the per-network results, the
 * fallback and fill results, an error and start and end times. Status is derived from these
 * fields, with error taking precedence over fill.
 */
package app.mediation.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.List;

public class PlacementResult extends MediationResult {

    @NonNull
    public final Placement placement;

    @NonNull
    public final MediationRequest request;

    public long startTime;

    public long endTime;

    @NonNull
    public List<NetworkResult> results = new ArrayList<>();

    @Nullable
    public NetworkResult fallbackResult;

    @Nullable
    public NetworkResult fillResult;

    @Nullable
    public String error;

    public enum ResultStatus {
        FILL, NO_FILL, ERROR
    }

    public PlacementResult(@NonNull Placement placement, @NonNull MediationRequest request) {
        this.placement = placement;
        this.request = request;
    }

    public Constants.AdType getAdType() {
        return this.placement.getAdType();
    }

    /**
     * Goes through Placement.getFirstAdUnit, so a placement without ad units yields the id of
     * AdUnit.EMPTY.
     */
    public int getFirstAdUnitId() {
        return this.placement.getFirstAdUnit().id;
    }

    /**
     * If both error and fillResult are set, the status is ERROR.
     */
    public ResultStatus getStatus() {
        if (null != this.error) {
            return ResultStatus.ERROR;
        } else if (null != this.fillResult) {
            return ResultStatus.FILL;
        } else {
            return ResultStatus.NO_FILL;
        }
    }

    public int getPlacementId() {
        return this.placement.id;
    }

    /**
     * This is stricter than getStatus. A non-null fillResult whose fetch failed reports FILL there
     * but false here.
     */
    public boolean hasFill() {
        return this.fillResult != null &&
                this.fillResult.getFetchResult().isSuccess();
    }
}
