/*
 * Copies an input future's outcome onto a settable future: a null exception counts as success and
 * sets the result, otherwise the exception is set instead.
 */
package app.concurrent;

import com.fyber.fairbid.common.concurrency.SettableFuture;

public final class ResultFutureCallback extends FutureTimeouts.Callback {
    public final SettableFuture future;

    public ResultFutureCallback(ListenableFuture inputFuture, SettableFuture future) {
        super(inputFuture);
        this.future = future;
    }

    @Override
    public void onComplete(Object result, Exception exception) {
        if (exception == null) {
            future.set(result);
        } else {
            future.setException(exception);
        }
    }
}
