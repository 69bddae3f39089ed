package com.fyber.fairbid.mediation.request;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;

import java.util.concurrent.Executor;

import app.banner.BannerPlacementConfig;

/**
 * One ad request for a placement, with the streams and futures that carry its display outcome
 * back to the caller.
 */
public class MediationRequest {
    /**
     * Display timeout in milliseconds.
     */
    public int displayTimeout = 10000;
    /**
     * Display results; its first one completes the stream's first-event future.
     */
    public final EventStream<DisplayResult> displayEventStream = EventStream.create();
    public final EventStream<Boolean> clickEventStream = EventStream.create();
    /**
     * Completed when the ad closes.
     */
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
    /**
     * Completed with the reward outcome.
     */
    public final SettableFuture<Boolean> rewardListener = SettableFuture.create();
    /**
     * Completed with whether the ad was displayed (or the banner attached).
     */
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();
    /**
     * Completed with whether an impression was recorded.
     */
    public final SettableFuture<Boolean> impressionListener = SettableFuture.create();
    public final int placementId;
    public final Constants.AdType adType;
    /**
     * Ad request id for analytics, may be null.
     */
    public String adRequestId;
    /**
     * Creation time in milliseconds.
     */
    public final long createdAt = System.currentTimeMillis();
    /**
     * Executor of the request's callbacks.
     */
    public Executor executor = ExecutorPool.getInstance();
    public RewardedOptions rewardedOptions;
    public BannerPlacementConfig bannerPlacementConfig;
    public boolean cancelled;
    /**
     * Banner refresh.
     */
    public boolean refresh;
    /**
     * Banner refresh interval in seconds.
     */
    public int refreshInterval;
    /**
     * Mediation session id for analytics, may be null.
     */
    public String mediationSessionId;
    /**
     * Made automatically rather than by the publisher.
     */
    public boolean automatic;
    public int expandedBannerTimeout;

    /**
     * Only the ad type and placement are fixed. Every other setting keeps its default until set.
     */
    public MediationRequest(Constants.AdType adType, int placementId) {
        this.adType = adType;
        this.placementId = placementId;
    }

    /**
     * Copies the request's settings into a new request with fresh streams and futures; the copy
     * is neither cancelled nor marked automatic.
     */
    public MediationRequest(MediationRequest source) {
        // adRequestId, mediationSessionId, cancelled and automatic are not copied, and createdAt
        // is the copy's own creation time. The streams and futures are new, so the copy's outcome
        // never completes the source's listeners.
        this(source.adType, source.placementId);
        this.displayTimeout = source.displayTimeout;
        // The executor, rewarded options and banner config are shared references, not copies.
        this.executor = source.executor;
        this.rewardedOptions = source.rewardedOptions;
        this.bannerPlacementConfig = source.bannerPlacementConfig;
        this.refresh = source.refresh;
        this.refreshInterval = source.refreshInterval;
        this.expandedBannerTimeout = source.expandedBannerTimeout;
    }

    @Override
    public String toString() {
        return "MediationRequest{adType=" + adType + ", placementId=" + placementId + ", automatic=" + automatic
                + ", refresh=" + refresh + '}';
    }
}
