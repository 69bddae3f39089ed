package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the main thread.
 */
public class WorkExecutor implements Executor {

    private static final WorkExecutor INSTANCE = new WorkExecutor();

    public static WorkExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Runs inline when already on the main thread, otherwise posts.
     */
    @Override
    public void execute(Runnable task) {
        submit(task, false);
    }

    /**
     * @param alwaysPost true posts to the main thread even when called on it
     */
    public void submit(Runnable task, boolean alwaysPost) {
        if (!alwaysPost && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
