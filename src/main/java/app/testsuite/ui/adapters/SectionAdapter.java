package app.testsuite.ui.adapters;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list section: fixed header and footer rows (not selectable) around a data adapter.
 */
public class SectionAdapter extends HeaderViewListAdapter {

    /**
     * Both lists go to HeaderViewListAdapter as given, and it puts their rows before and after the
     * data rows.
     */
    public SectionAdapter(ArrayList<ListView.FixedViewInfo> headers, ArrayList<ListView.FixedViewInfo> footers, ListAdapter data) {
        super(headers, footers, data);
    }
}
