/*
 * A Runnable that, when run, removes one state listener from the adapter's cache registry listener
 * list; removing an absent listener changes nothing.
 */
package mediation.waterfall.cache;

import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

public class ListenerRemover implements Runnable {
    public final NetworkAdapter adapter;
    public final NetworkAdapter.EntryStateListener listener;

    public ListenerRemover(NetworkAdapter adapter, NetworkAdapter.EntryStateListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override public void run() {
        adapter.cacheRegistry.listeners.remove(listener);
    }
}
