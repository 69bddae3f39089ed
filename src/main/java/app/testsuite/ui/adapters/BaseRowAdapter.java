package app.testsuite.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter that creates a row view once, reuses it when the list offers one, and binds
 * the row's data item to it.
 */
public abstract class BaseRowAdapter extends BaseAdapter {
    public final LayoutInflater inflater;

    public BaseRowAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public abstract View createView(LayoutInflater inflater, int position, ViewGroup parent);

    public abstract void bindView(View view, Object dataItem);

    public abstract Object getDataItem(int position);

    @Override
    public Object getItem(int position) {
        return getDataItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its last content, so bindView must set every field. createView's
        // position matters only for newly created rows.
        View view = convertView != null ? convertView : createView(inflater, position, parent);
        bindView(view, getDataItem(position));
        return view;
    }
}
