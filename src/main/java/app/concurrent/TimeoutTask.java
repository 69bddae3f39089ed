/*
 * Runnable that, when executed, completes its settable future exceptionally with a
 * TimeoutException carrying a fixed message.
 */
package app.concurrent;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.TimeoutException;

public final class TimeoutTask implements Runnable {
    public final SettableFuture future;

    public TimeoutTask(SettableFuture future) {
        this.future = future;
    }

    @Override
    public void run() {
        future.setException(new TimeoutException("Timeout exception"));
    }
}
