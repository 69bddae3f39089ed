package app.testsuite.ui.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Maintains a list of @link Handler. callbacks. Messages from
 * @link Handler are redirected to the registered callbacks, if any.
 */
public final class CallbackRegistry {

    public final static SparseArray<List<Handler.Callback>> callbacks = new SparseArray<>();

    /**
     * A @link Handler on the main looper to receive @link Message.
     * Handled messages will be passed to all callbacks registered for the message id
     */
    public final static Handler handler = new Handler(
            Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message msg) {
                    synchronized (CallbackRegistry.class) {
                        // A message id with no callbacks falls back to an empty list and is
                        // dropped without error. Callbacks run while the class lock is held, so a
                        // callback that calls addCallback or removeCallback on another thread will
                        // wait for this loop to finish.
                        for (final Handler.Callback cb : callbacks.get(msg.what, Collections.<Handler.Callback>emptyList())) {
                            cb.handleMessage(msg);
                        }
                    }
                    // Returning true marks every message as handled, even one that no callback
                    // took.
                    return true;
                }
            }
    );

    /**
     * Registers a new @link Handler. callbacks
     *
     * @param msg the message id expected
     * @param cb the callback to receive @link Message
     */
    public static void addCallback(final int msg, final Handler.Callback cb) {
        synchronized (CallbackRegistry.class) {
            // Duplicates are kept, so the same callback added twice is called twice for each
            // message.
            List<Handler.Callback> cbs = callbacks.get(msg, new LinkedList<Handler.Callback>());
            cbs.add(cb);
            callbacks.put(msg, cbs);
        }
    }

    public static void removeCallback(final int msg, final Handler.Callback cb) {
        synchronized (CallbackRegistry.class) {
            // Removing from an id that was never registered stores an empty list under that id.
            // Only one copy of a callback added twice is removed.
            List<Handler.Callback> cbs = callbacks.get(msg, new LinkedList<Handler.Callback>());
            cbs.remove(cb);
            callbacks.put(msg, cbs);
        }
    }
}
