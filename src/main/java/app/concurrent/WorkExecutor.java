package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on the main thread, in the order they were handed in; it is never shut down.
 */
public class WorkExecutor extends AbstractExecutorService {

    private static final WorkExecutor INSTANCE = new WorkExecutor();

    public static WorkExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Runs inline when already on the main thread, otherwise posts.
     */
    @Override
    public void execute(Runnable task) {
        // Running inline means the task runs before this call returns.
        submit(task, false);
    }

    /**
     * @param alwaysPost true posts to the main thread even when called on it
     */
    public void submit(Runnable task, boolean alwaysPost) {
        // Both checks are needed: alwaysPost defers even on the main thread, for example until
        // after the current call stack unwinds.
        if (!alwaysPost && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * The lifecycle methods report an executor that never stops. awaitTermination returns false at
     * once, without waiting.
     */
    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return false;
    }
}
