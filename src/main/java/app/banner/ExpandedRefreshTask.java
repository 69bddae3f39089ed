package app.banner;

import android.util.Pair;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs when the refresh interval is up. Once refresh is not paused, it takes the prefetched
 * result from displayResultFuture and shows it; a failed prefetch starts a new one instead.
 */
public class ExpandedRefreshTask implements Runnable {
    public final BannerView bannerView;
    public final PauseSignal pauseSignal;
    public final ScheduledThreadPoolExecutor executor;
    public final int refreshInterval;
    public final ExpandedTimeoutTask timeoutTask;
    /**
     * Seconds to wait for the prefetch; 0 or less waits without limit.
     */
    public final int timeout;

    public ExpandedRefreshTask(BannerView bannerView, PauseSignal pauseSignal, ScheduledThreadPoolExecutor executor,
                               int refreshInterval, ExpandedTimeoutTask timeoutTask, int timeout) {
        this.bannerView = bannerView;
        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.refreshInterval = refreshInterval;
        this.timeoutTask = timeoutTask;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // After destroy no waiting starts, so the refresh chain stops here.
        if (bannerView.destroyed.get()) {
            return;
        }
        // A listener added to a paused signal is told at once, so `paused` says whether to wait.
        final AtomicBoolean paused = new AtomicBoolean(false);
        // Makes awaitResult run once even if a resume races with the unpaused path below.
        final AtomicBoolean started = new AtomicBoolean(false);
        PauseSignal.Listener waiter = new PauseSignal.Listener() {
            @Override
            public void onPause(PauseSignal signal) {
                paused.set(true);
            }

            @Override
            public void onResume(PauseSignal signal) {
                // One-shot: removed on the first resume, so a later pause and resume does not wait
                // again.
                pauseSignal.listeners.remove(this);
                if (started.compareAndSet(false, true)) {
                    // Moves the wait off the thread that resumed the signal.
                    executor.execute(ExpandedRefreshTask.this::awaitResult);
                }
            }
        };
        pauseSignal.addListener(waiter);
        if (paused.get()) {
            Logger.debug("BannerView - Refresh is paused, waiting for it to resume");
        } else {
            // Not paused, so drop the listener before waiting directly, or a later resume would
            // start a second wait.
            pauseSignal.listeners.remove(waiter);
            if (started.compareAndSet(false, true)) {
                awaitResult();
            }
        }
    }

    public final void awaitResult() {
        if (bannerView.destroyed.get()) {
            return;
        }
        final AtomicBoolean handled = new AtomicBoolean(false);
        // With a timeout of 5, ExpandedTimeoutTask runs after 5 s unless the result comes first.
        // handled lets only one of the two act. A result that comes later is ignored, and a new
        // fetch has already started.
        final ScheduledFuture<?> timeoutFuture = timeout > 0 ? executor.schedule(() -> {
            if (handled.compareAndSet(false, true)) {
                timeoutTask.run();
            }
        }, timeout, TimeUnit.SECONDS) : null;

        // Captured now, because the field is replaced once a result is taken.
        SettableFuture<Pair<DisplayResult, MediationRequest>> future = bannerView.displayResultFuture;
        future.addListener((Pair<DisplayResult, MediationRequest> result, Throwable throwable) -> {
            if (!handled.compareAndSet(false, true)) {
                return;
            }
            if (timeoutFuture != null) {
                // cancel(false) does not interrupt a running timeout, but handled already stops it
                // from acting.
                timeoutFuture.cancel(false);
            }
            // After destroy, DestroyBannerCallback disposes of this result.
            if (bannerView.destroyed.get()) {
                return;
            }
            // The next prefetch must land in a fresh future.
            bannerView.displayResultFuture = SettableFuture.create();
            if (result != null && result.first.isSuccess()) {
                // Refresh results are always attached.
                BannerView.onDisplayResult(bannerView, result.first, result.second, true);
            } else {
                // A failed display never completes the impression listener, so nothing else would
                // start the next fetch.
                Logger.debug("BannerView - The refresh fetch failed, starting a new one");
                BannerView.refresh(bannerView);
                // Restarts the interval so the next refresh waits a full interval from now.
                bannerView.refreshScheduler.reset();
            }
        }, executor);
    }
}
