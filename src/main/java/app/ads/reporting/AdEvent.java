package app.ads.reporting;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.concurrent.ListenableFuture;
import app.mediation.parser.PlacementResult;

/**
 * The ad lifecycle events sent on the reporting bus.
 */
public class AdEvent {

    /**
     * Every bus event: its ad type, placement and kind (0 result, 1 display, 2 request start).
     */
    public abstract static class Base {
        public final Constants.AdType adType;
        public final int placementId;

        public Base(Constants.AdType adType, int placementId) {
            this.adType = adType;
            this.placementId = placementId;
        }

        /**
         * Each subclass returns a fixed kind: ResultEvent 0, DisplayEvent 1, RequestStartEvent 2.
         * Their own subclasses, such as AdReloadEvent, keep the parent's kind.
         */
        public abstract int getKind();
    }

    /**
     * The result of a request; immediate means a ready fill was already there.
     */
    public static class ResultEvent extends Base {
        public final boolean immediate;
        /**
         * Null for an AdReloadEvent, so readers must check it before use.
         */
        @Nullable
        public final ListenableFuture<PlacementResult> placementFuture;

        public ResultEvent(Constants.AdType adType, int placementId,
                           @Nullable ListenableFuture<PlacementResult> placementFuture, boolean immediate) {
            super(adType, placementId);
            this.placementFuture = placementFuture;
            this.immediate = immediate;
        }

        @Override
        public int getKind() {
            return 0;
        }
    }

    /**
     * A show: either a display to observe, or (shownDirectly) a show that failed before any
     * display existed, with only the error.
     */
    public static class DisplayEvent extends Base {
        /**
         * Tells which constructor made the event. When false, placementResult, adDisplay and
         * request are set and error is null. When true, only error is set.
         */
        public final boolean shownDirectly;
        @Nullable
        public final PlacementResult placementResult;
        @Nullable
        public final AdDisplay adDisplay;
        @Nullable
        public final MediationRequest request;
        @Nullable
        public final DisplayResult error;

        public DisplayEvent(PlacementResult placementResult, AdDisplay adDisplay, MediationRequest request) {
            // request must not be null, because the ad type and placement id are taken from it.
            super(request.adType, request.placementId);
            this.shownDirectly = false;
            this.placementResult = placementResult;
            this.adDisplay = adDisplay;
            this.request = request;
            this.error = null;
        }

        public DisplayEvent(Constants.AdType adType, int placementId, DisplayResult error) {
            super(adType, placementId);
            this.shownDirectly = true;
            this.placementResult = null;
            this.adDisplay = null;
            this.request = null;
            this.error = error;
        }

        @Override
        public int getKind() {
            return 1;
        }
    }

    /**
     * A request has started.
     */
    public static class RequestStartEvent extends Base {

        public RequestStartEvent(Constants.AdType adType, int placementId) {
            super(adType, placementId);
        }

        @Override
        public int getKind() {
            return 2;
        }
    }
}
