package app.testsuite.ui.networks.rows;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.fyber.fairbid.sdk.R;

import app.testsuite.ui.adapters.BaseRowAdapter;

/**
 * A single row with the network's test-mode switch. Tapping it runs the toggle action; the
 * switch shows the last reported state (testModeState), or the initial value until one arrives.
 */
public class TestModeAdapter extends BaseRowAdapter {
    public final Runnable onToggle;
    public final boolean initialEnabled;
    /**
     * (marketing name, test mode on) as last reported; null until then.
     */
    public Pair testModeState;

    public TestModeAdapter(LayoutInflater inflater, Runnable onToggle, boolean initialEnabled) {
        super(inflater);
        this.onToggle = onToggle;
        this.initialEnabled = initialEnabled;
    }

    @Override
    public View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        View view = inflater.inflate(R.layout.fb_row_test_mode, parent, false);
        // Set once per created view. The switch changes only when a new testModeState arrives and
        // the row is bound again.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggle.run();
            }
        });
        return view;
    }

    @Override
    public void bindView(View view, Object dataItem) {
        ((CompoundButton) view.findViewById(R.id.test_mode_switch)).setChecked((Boolean) dataItem);
    }

    @Override
    public int getCount() {
        // Always exactly one row, so getDataItem ignores position.
        return 1;
    }

    /**
     * Whether test mode is on.
     */
    @Override
    public Object getDataItem(int position) {
        // testModeState is a raw Pair; its second value must be a Boolean or this cast fails.
        return testModeState != null ? (Boolean) testModeState.second : initialEnabled;
    }
}
