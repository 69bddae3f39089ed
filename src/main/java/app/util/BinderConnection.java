/*
 * Service connection that hands the binder from the connect callback to one waiting caller through
 * a one-slot blocking queue; takeBinder blocks until a binder arrives.
 */
package app.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public final class BinderConnection implements ServiceConnection {

    public boolean binderTaken = false;

    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    public IBinder takeBinder() throws InterruptedException {
        // Only one take is allowed; a second call throws IllegalStateException even while the
        // first is still waiting.
        if (binderTaken) throw new IllegalStateException();
        binderTaken = true;

        return binderQueue.take();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            binderQueue.put(iBinder);
        } catch (InterruptedException e) {
            Logger.trace(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // no-op
    }
}
