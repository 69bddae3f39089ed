package app.testsuite.ui.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after the other in a single list. Changes in any child adapter are
 * passed on while the list observes this one.
 */
public class CompositeAdapter extends BaseAdapter {
    public final List<Adapter> adapters = new ArrayList<>();
    /**
     * Number of observers on this adapter; children are observed only while it is above zero.
     */
    public int observerCount = 0;

    public final DataSetObserver childObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public CompositeAdapter() {
    }

    public void setAdapters(List<? extends Adapter> children) {
        if (observerCount > 0) {
            // Unhook the old children before clearing, or they would keep notifying this adapter.
            for (Adapter child : adapters) {
                child.unregisterDataSetObserver(childObserver);
            }
        }
        adapters.clear();
        // Children are copied into the internal list, so later changes to the given list have no
        // effect.
        adapters.addAll(children);
        if (observerCount > 0) {
            for (Adapter child : adapters) {
                child.registerDataSetObserver(childObserver);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Children are observed only while someone observes this adapter, so a replaced composite
     * does not stay hooked to them.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Super runs first: it throws on a duplicate observer, which leaves the count and child
        // hooks unchanged.
        super.registerDataSetObserver(observer);
        if (observerCount++ == 0) {
            for (Adapter child : adapters) {
                child.registerDataSetObserver(childObserver);
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Super throws for an observer that was never registered, before the count is decremented.
        super.unregisterDataSetObserver(observer);
        if (--observerCount == 0) {
            for (Adapter child : adapters) {
                child.unregisterDataSetObserver(childObserver);
            }
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter child : adapters) {
            count += child.getCount();
        }
        return count;
    }

    /**
     * Returns the child index holding the position; the local position goes into local[0].
     */
    public final int childAt(int position, int[] local) {
        // Counts are read on each call. For example, children with 3 and 2 rows map position 4 to
        // child 1, local row 1.
        for (int i = 0; i < adapters.size(); i++) {
            int count = adapters.get(i).getCount();
            if (position < count) {
                local[0] = position;
                return i;
            }
            position -= count;
        }
        // Positions at or past the total count throw.
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        return adapters.get(childAt(position, local)).getItem(local[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        return adapters.get(childAt(position, local)).getItemId(local[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        // The shifted view types keep the list from recycling one child's view into another child.
        return adapters.get(childAt(position, local)).getView(local[0], convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False, so the list asks isEnabled for every row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        // Every child must be a ListAdapter, or this cast throws.
        return ((ListAdapter) adapters.get(childAt(position, local))).isEnabled(local[0]);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Adapter child : adapters) {
            count += child.getViewTypeCount();
        }
        // At least 1, since the list rejects a view type count below 1, even with no children.
        return Math.max(count, 1);
    }

    /**
     * A child's type is shifted past the types of the children before it. Negative types, such
     * as a section's header and footer rows, pass through.
     */
    @Override
    public int getItemViewType(int position) {
        int[] local = new int[1];
        int index = childAt(position, local);
        int type = adapters.get(index).getItemViewType(local[0]);
        if (type < 0) {
            // Negative types such as the list's ignore type must keep their value, so they are not
            // shifted.
            return type;
        }
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += adapters.get(i).getViewTypeCount();
        }
        // For example, with type counts 2 and 3, child 1's type 1 becomes 3.
        return type + offset;
    }
}
