package app.testsuite.ui.networks.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.sdk.R;

import app.testsuite.ui.adapters.BaseRowAdapter;
import app.testsuite.ui.adapterstatus.AdapterController;
import app.testsuite.ui.adapterstatus.AdapterController.InstanceRow;
import app.testsuite.ui.messaging.CallbackRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists a network's instances; each row's button requests an ad for that instance and the row
 * shows the outcome. The buttons are off while a status check fails or the screen is stopped.
 */
public class NetworkTestController extends BaseRowAdapter {
    public List<InstanceRow> rows = new ArrayList<>();
    /**
     * Per row: absent = not tried, null = requesting, else the result.
     */
    public HashMap<InstanceRow, FetchResult> rowStates = new HashMap<>();
    public boolean allOk = true;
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
        final InstanceRow row = (InstanceRow) dataItem;
        ((TextView) view.findViewById(R.id.text_first_line)).setText(row.model.getPlacementId());

        String line = view.getResources().getString(R.string.fb_ts_network_instance_row,
                String.valueOf(row.placement.adType), row.placement.name, row.placement.id);
        boolean requesting = false;
        TextView second = view.findViewById(R.id.text_second_line);
        int appearance = R.style.FB_ListView_TextAppearance;
        if (rowStates.containsKey(row)) {
            FetchResult result = rowStates.get(row);
            String state;
            if (result == null) {
                requesting = true;
                state = view.getResources().getString(R.string.fb_ts_network_instance_test_loading);
            } else if (result.isSuccess()) {
                state = view.getResources().getString(R.string.fb_ts_network_instance_test_available);
            } else {
                FetchFailure failure = result.getFetchFailure();
                state = view.getResources().getString(R.string.fb_ts_network_instance_test_failed,
                        String.valueOf(failure.a), failure.b);
                appearance = R.style.FB_ListView_TextAppearance_Error;
            }
            line = line + "\n" + state;
        }
        second.setText(line);
        second.setTextAppearance(view.getContext(), appearance);

        Button button = view.findViewById(R.id.test_button);
        button.setEnabled(allOk && adapterController != null && !requesting);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test(row);
            }
        });
    }

    /**
     * Results that arrive after the states were replaced (new rows or refresh) are dropped.
     */
    public final void test(final InstanceRow row) {
        AdapterController controller = adapterController;
        if (controller == null || controller.networkAdapter == null) {
            return;
        }
        final HashMap<InstanceRow, FetchResult> states = rowStates;
        states.put(row, null);
        notifyDataSetChanged();
        controller.fetch(row).addListener((FetchResult result, Throwable throwable) -> {
            if (states == rowStates) {
                states.put(row, result != null ? result
                        : new FetchResult(RequestFailure.UNKNOWN, String.valueOf(throwable.getCause())));
                notifyDataSetChanged();
            }
        }, CallbackRegistry.handler::post);
    }

    /**
     * Drops the request states; touches no views.
     */
    public void refresh() {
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
