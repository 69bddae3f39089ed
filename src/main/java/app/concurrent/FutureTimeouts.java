package app.concurrent;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.WindowInsets;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.verizon.ads.ErrorInfo;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static future helpers (deadlines, result hand-over, future-to-callback) and a few device
 * queries.
 */
public final class FutureTimeouts {

    /**
     * Holds only static helpers.
     */
    private FutureTimeouts() {
    }

    /**
     * Returns a future that follows the given one but fails with a TimeoutException (as the
     * cause) if it is not done within the time; a time of 0 or less fails at once. The given
     * future itself is left alone.
     */
    public static <V> SettableFuture<V> withTimeout(ListenableFuture<V> future, ScheduledExecutorService scheduler,
                                                    long timeout, TimeUnit unit) {
        SettableFuture<V> result = SettableFuture.create();
        forward(future, result, scheduler);
        if (timeout <= 0) {
            new TimeoutTask(result).run();
        } else {
            scheduler.schedule(new TimeoutTask(result), timeout, unit);
        }
        return result;
    }

    /**
     * Copies the outcome of source into destination once source completes.
     */
    public static <V> void forward(ListenableFuture<? extends V> source, SettableFuture<V> destination, Executor executor) {
        // The listener runs on the given executor, so the destination completes there and not on
        // the thread that completed the source.
        source.addListener(new ResultFutureCallback(source, destination), executor);
    }

    /**
     * Error code 8 is a timeout, others are unknown.
     */
    public static FetchFailure toFetchFailure(ErrorInfo errorInfo) {
        return new FetchFailure(errorInfo.getErrorCode() == 8 ? RequestFailure.TIMEOUT : RequestFailure.UNKNOWN, errorInfo.getDescription());
    }

    /**
     * True on API 28+ when the activity's window has a display cutout, or on devices whose vendor
     * notch helper says so.
     */
    public static boolean hasNotch(Context context) {
        if (Build.VERSION.SDK_INT >= 28 && context instanceof Activity) {
            // Root insets are null until the decor view is attached, so an early call falls
            // through to the vendor check.
            WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
            if (insets != null && insets.getDisplayCutout() != null) {
                return true;
            }
        }
        // On devices without that class, a missing method or a null result throws; every such case
        // reads as no notch.
        try {
            Class<?> notchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            return (Boolean) notchSizeUtil.getMethod("hasNotchInScreen").invoke(null);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * "wifi", "cellular", "ethernet", "other" or "none".
     */
    public static String getConnectionType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
            if (capabilities == null) {
                return "none";
            }
            // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            return "other";
        } catch (RuntimeException e) {
            // e.g. a missing ACCESS_NETWORK_STATE permission
            Logger.trace(e);
            return "none";
        }
    }

    /**
     * Listener added to a future: calls {@link #onComplete} with the value, or with null and the
     * failure's cause (the exception given to setException).
     */
    public abstract static class Callback implements Runnable {
        /**
         * Raw type: the result reaches onComplete as a plain Object.
         */
        public final ListenableFuture future;

        public Callback(ListenableFuture future) {
            this.future = future;
        }

        /**
         * Exactly one call per run. A successful null value also arrives with a null exception, so
         * test the exception to tell success from failure.
         */
        public abstract void onComplete(Object result, Exception exception);

        @Override
        public void run() {
            Object result;
            try {
                // Run as a listener, the future is already done, so this does not block.
                result = future.get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    onComplete(null, (Exception) cause);
                } else {
                    // An Error cause is wrapped again because onComplete takes an Exception. A
                    // missing cause passes the original wrapper on.
                    onComplete(null, cause == null ? e : new ExecutionException(cause));
                }
                return;
            } catch (InterruptedException | CancellationException e) {
                // A cancelled future reports its CancellationException here as the failure.
                onComplete(null, e);
                return;
            }
            onComplete(result, null);
        }
    }
}
