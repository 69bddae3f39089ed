package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import app.util.AdapterUtils;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.DevLogger;
import com.fyber.fairbid.mediation.MediationManager;

import java.util.concurrent.ExecutorService;

/**
 * Runnable wrapper that catches Throwables thrown by a given Runnable and shuts down an {@link ExecutorService}
 * immediately. If the app check allows it, the current process is exited after 5 seconds.
 */
public class ErrorShutdownRunnable<V> implements Runnable {

    public final Runnable task;

    public ExecutorService executor;

    public ErrorShutdownRunnable(Runnable task, ExecutorService executor) {
        this.task = task;
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable error) {
            // Logs, reports and shuts the executor down; already queued tasks still run because
            // shutdown is not shutdownNow.
            DevLogger.error(error,
                            "FairBid has encountered an error and is shutting down in 5 seconds."
            );
            AdapterUtils.handleError(error);

            executor.shutdown();
            // Flag set after the failure in the shared config.
            FairBid.config.fatalError = true;

            if (AdapterUtils.shouldExitProcess(MediationManager.getInstance().contextRef.getApp())) {
                // Exit is posted to the main looper after 5000 ms so the log and error report have
                // time to be delivered.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 5000);
            }
        }
    }
}
