/*
 * Binds a fixed list of StatusRow items to two-line rows through BaseRowAdapter's create-once,
 * bind-every-call scheme. The set of expanded rows lives in this adapter, keyed by the StatusRow
 * objects, so expansion survives rebinding and view reuse. Tapping an expandable row flips its
 * membership and asks the list to rebind.
 */
package app.testsuite.ui.networks.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;

import app.testsuite.ui.adapters.BaseRowAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the status rows: icon and title, and for an expanded row its detail. A row toggles its
 * own expansion when tapped.
 */
public class StatusRowSource extends BaseRowAdapter {
    public final List<StatusRow> rows;
    /**
     * Holds rows by identity, since StatusRow defines no equals or hashCode.
     */
    public final Set<StatusRow> expanded = new HashSet<>();

    public StatusRowSource(LayoutInflater inflater, List<StatusRow> rows) {
        super(inflater);
        this.rows = rows;
    }

    @Override
    public View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(R.layout.fb_row_info_two_lines, parent, false);
    }

    @Override
    public void bindView(View view, Object dataItem) {
        final StatusRow row = (StatusRow) dataItem;
        ((ImageView) view.findViewById(R.id.primary_icon)).setImageResource(row.iconRes);
        TextView title = view.findViewById(R.id.text_first_line);
        title.setText(row.titleRes);
        // Set on every bind because a reused view may still carry the other text style.
        title.setTextAppearance(view.getContext(), row.failed ? R.style.FB_ListView_TextAppearance_Error : R.style.FB_ListView_TextAppearance);
        view.findViewById(R.id.secondary_icon).setVisibility(View.GONE);

        TextView detail = view.findViewById(R.id.text_second_line);
        // The detail shows only for an expandable row with non-null detail that is in the expanded
        // set. A non-expandable row stays collapsed even if it is in the set.
        boolean showDetail = row.expandable && row.detail != null && expanded.contains(row);
        detail.setText(showDetail ? row.detail : null);
        detail.setTextAppearance(view.getContext(), R.style.FB_ListView_TextAppearance);
        detail.setVisibility(showDetail ? View.VISIBLE : View.GONE);

        // The listener and clickability are reset on each bind, so a view reused from an
        // expandable row does not stay tappable for a plain one.
        view.setOnClickListener(row.expandable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the row was collapsed, so one tap adds it and the next
                // removes it.
                if (!expanded.remove(row)) {
                    expanded.add(row);
                }
                notifyDataSetChanged();
            }
        } : null);
        view.setClickable(row.expandable);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getDataItem(int position) {
        return rows.get(position);
    }
}
