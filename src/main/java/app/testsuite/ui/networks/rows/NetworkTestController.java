package app.testsuite.ui.networks.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;

import app.testsuite.ui.adapters.BaseRowAdapter;
import app.testsuite.ui.adapterstatus.AdapterController;
import app.testsuite.ui.adapterstatus.AdapterController.InstanceRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists a network's instances: the instance id, and the ad type and placement it serves.
 */
public class NetworkTestController extends BaseRowAdapter {
    /**
     * getCount and getDataItem read this list directly, so a change shows only after
     * notifyDataSetChanged.
     */
    public List<InstanceRow> rows = new ArrayList<>();
    /**
     * Per-row test state and whether all status checks passed, as the status screen sets them;
     * this build offers no per-instance test request that would read them.
     */
    public HashMap<InstanceRow, Object> rowStates = new HashMap<>();
    public boolean allOk = true;
    /**
     * The screen's controller while it is started, else null.
     */
    public AdapterController adapterController;

    public NetworkTestController(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        return inflater.inflate(R.layout.fb_row_network_instance, parent, false);
    }

    @Override
    public void bindView(View view, Object dataItem) {
        // The cast holds because getDataItem only returns entries of rows.
        InstanceRow row = (InstanceRow) dataItem;
        ((TextView) view.findViewById(R.id.text_first_line)).setText(row.model.getPlacementId());
        ((TextView) view.findViewById(R.id.text_second_line)).setText(view.getResources().getString(
                R.string.fb_ts_network_instance_row, String.valueOf(row.placement.adType), row.placement.name, row.placement.id));
    }

    /**
     * Drops the per-row state; touches no views.
     */
    public void refresh() {
        // Assigns a new map rather than clearing the old one, so anyone holding the old map keeps
        // its entries.
        rowStates = new HashMap<>();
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
