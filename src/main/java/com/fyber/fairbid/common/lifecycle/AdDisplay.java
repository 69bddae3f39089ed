package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

/**
 * What one ad show reports: display results and clicks as streams, close and reward as futures,
 * and whether the ad was displayed.
 */
public class AdDisplay {

    public final EventStream<DisplayResult> displayEventStream;
    public final EventStream<Boolean> clickEventStream;
    public final SettableFuture<Boolean> closeListener;
    public final SettableFuture<Boolean> rewardListener;
    /**
     * Never taken from the builder, so each AdDisplay gets its own.
     */
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();

    /**
     * The builder is read once; changing it afterwards does not affect this display.
     */
    public AdDisplay(Builder builder) {
        // Builder-supplied streams and futures are used as given, so whoever else holds them sees
        // the same events.
        displayEventStream = builder.displayEventStream != null ? builder.displayEventStream : EventStream.<DisplayResult>create();
        clickEventStream = builder.clickEventStream != null ? builder.clickEventStream : EventStream.<Boolean>create();
        closeListener = builder.closeListener != null ? builder.closeListener : SettableFuture.<Boolean>create();
        rewardListener = builder.rewardListener != null ? builder.rewardListener : SettableFuture.<Boolean>create();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fields left null get fresh streams and futures.
     */
    public static class Builder {
        public EventStream<DisplayResult> displayEventStream;
        public EventStream<Boolean> clickEventStream;
        public SettableFuture<Boolean> closeListener;
        public SettableFuture<Boolean> rewardListener;

        public AdDisplay build() {
            return new AdDisplay(this);
        }
    }
}
