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
    public int a = 10000;
    /**
     * Display results; its first one completes b.c.
     */
    public final EventStream<DisplayResult> b = EventStream.create();
    /**
     * Clicks.
     */
    public final EventStream<Boolean> c = EventStream.create();
    /**
     * Completed when the ad closes.
     */
    public final SettableFuture<Boolean> d = SettableFuture.create();
    /**
     * Completed with the reward outcome.
     */
    public final SettableFuture<Boolean> e = SettableFuture.create();
    /**
     * Completed with whether the ad was displayed (or the banner attached).
     */
    public final SettableFuture<Boolean> f = SettableFuture.create();
    /**
     * Completed with whether an impression was recorded.
     */
    public final SettableFuture<Boolean> g = SettableFuture.create();
    /**
     * Placement id.
     */
    public final int h;
    /**
     * Ad type.
     */
    public final Constants.AdType i;
    /**
     * Ad request id for analytics, may be null.
     */
    public String j;
    /**
     * Creation time in milliseconds.
     */
    public final long k = System.currentTimeMillis();
    /**
     * Executor of the request's callbacks.
     */
    public Executor l = ExecutorPool.getInstance();
    public RewardedOptions m;
    public BannerPlacementConfig n;
    /**
     * Cancelled.
     */
    public boolean o;
    /**
     * Banner refresh.
     */
    public boolean p;
    /**
     * Banner refresh interval in seconds.
     */
    public int q;
    /**
     * Mediation session id for analytics, may be null.
     */
    public String r;
    /**
     * Made automatically rather than by the publisher.
     */
    public boolean s;
    /**
     * Expanded banner timeout.
     */
    public int t;

    public MediationRequest(Constants.AdType adType, int placementId) {
        this.i = adType;
        this.h = placementId;
    }

    /**
     * Copies the request's settings into a new request with fresh streams and futures; the copy
     * is neither cancelled nor marked automatic.
     */
    public MediationRequest(MediationRequest source) {
        this(source.i, source.h);
        this.a = source.a;
        this.l = source.l;
        this.m = source.m;
        this.n = source.n;
        this.p = source.p;
        this.q = source.q;
        this.t = source.t;
    }

    @Override
    public String toString() {
        return "MediationRequest{adType=" + i + ", placementId=" + h + ", automatic=" + s
                + ", refresh=" + p + '}';
    }
}
