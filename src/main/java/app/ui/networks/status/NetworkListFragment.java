/*
 * Shows each network's status in a list below a banner that sums up mediation health, and opens a
 * detail screen when a network is tapped. While the fragment is started, the list adapter is
 * registered in the shared callback registry under code 1 and the banner callback under code 2,
 * and then the repository is asked to publish its status. Code 1 messages replace the adapter's
 * rows. Code 2 messages carry two counts that choose the happy or sad banner. onStart registers
 * the adapter that onViewCreated creates, which works because the lifecycle runs onViewCreated
 * first.
 */
package app.ui.networks.status;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fyber.fairbid.sdk.R;

import app.testsuite.ui.adapterstatus.AdapterState;
import app.testsuite.ui.adapterstatus.AdapterStatusRepository;
import app.testsuite.ui.adapters.BaseRowAdapter;
import app.testsuite.ui.messaging.CallbackRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presents a list of all supported networks in the TestSuite
 * and a general status display
 */
public class NetworkListFragment extends Fragment {

    /**
     * Banner views are looked up in onViewCreated and written only by messageCallback.
     */
    public View statusFrame;
    public TextView statusSummary;
    public ImageView statusIcon;
    public TextView statusText;
    public NetworkListAdapter networkListAdapter;

    /**
     * Updates the banner from the message's two integer arguments. arg1 alone picks the state, and
     * the sad summary is formatted from arg1 and then arg2. For example, arg1 = 2 and arg2 = 3
     * give the sad colour, icon and text, with the summary formatted from 2 and 3. An arg1 of 0 or
     * less gives the happy resources and ignores arg2.
     */
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int mediationAdapters = message.arg1;
            int adaptersWithIssues = message.arg2;
            if (mediationAdapters > 0) {
                statusFrame.setBackgroundResource(R.color.fb_ts_sad);
                statusIcon.setImageResource(R.drawable.fb_ic_smiley_sad);
                statusText.setText(R.string.fb_ts_mediation_status_sad);
                statusSummary.setText(
                        getString(
                                R.string.fb_ts_mediation_summary_sad,
                                mediationAdapters,
                                adaptersWithIssues
                        )
                );
            } else {
                statusFrame.setBackgroundResource(R.color.fb_ts_happy);
                statusIcon.setImageResource(R.drawable.fb_ic_smiley_happy);
                statusText.setText(R.string.fb_ts_mediation_status_happy);
                statusSummary.setText(R.string.fb_ts_mediation_summary_happy);
            }

            // Returning false tells the dispatching Handler that the message is not marked as
            // fully handled.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fb_fragment_networks_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration comes before publishStatus, so any code 1 or 2 messages it posts find this
        // adapter and callback already listening.
        CallbackRegistry.addCallback(1, networkListAdapter);
        CallbackRegistry.addCallback(2, messageCallback);

        AdapterStatusRepository.getInstance().publishStatus();
    }

    @Override
    public void onStop() {
        // Removes the same two instances that onStart added, so status updates stop reaching these
        // views while the fragment is stopped.
        CallbackRegistry.removeCallback(1, networkListAdapter);
        CallbackRegistry.removeCallback(2, messageCallback);

        super.onStop();
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ListView networksList = v.findViewById(R.id.networks_list);

        LayoutInflater inflater = LayoutInflater.from(v.getContext());

        networkListAdapter = new NetworkListAdapter(inflater);

        // FixedViewInfo is an inner class of ListView, so it needs the qualified new on a list
        // instance.
        final ListView.FixedViewInfo footerInfo = networksList.new FixedViewInfo();
        View footerView = inflater.inflate(R.layout.fb_row_section_footer, networksList, false);
        ((TextView) footerView).setText(R.string.fb_ts_mediation_network_list_footer);
        footerInfo.view = footerView;
        // A non-selectable footer is reported as disabled by the wrapping adapter, so taps on it
        // do not reach the item click listener, and the AdapterState cast below only sees network
        // rows.
        footerInfo.isSelectable = false;

        // Wraps the network adapter with no headers and the single footer. Data changes signalled
        // by networkListAdapter reach the list through this wrapper.
        HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<>(Collections.singleton(footerInfo)), networkListAdapter);

        networksList.setAdapter(headerViewListAdapter);

        networksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                AdapterState adapterState = (AdapterState) adapterView.getItemAtPosition(i);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment = new NetworkStatusFragment();
                Bundle arguments = new Bundle();
                // The detail fragment looks the network up by this display name, so this key must
                // match the one NetworkStatusFragment reads.
                arguments.putString("NETWORK_NAME", adapterState.marketingName);
                fragment.setArguments(arguments);
                // Using add rather than replace keeps this list underneath the detail view. The
                // back-stack entry lets back navigation pop the detail and return here.
                transaction.add(R.id.fragment_frame, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        this.statusFrame = v.findViewById(R.id.status_frame);
        this.statusIcon = v.findViewById(R.id.status_icon);
        this.statusSummary = v.findViewById(R.id.status_mediation_summary);
        this.statusText = v.findViewById(R.id.status_display);

        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Row adapter fed by code 1 messages. It starts with an empty list, so getCount is 0 until the
     * first message, and each message swaps in a whole new list of states.
     */
    public static class NetworkListAdapter extends BaseRowAdapter implements Handler.Callback {

        public List<AdapterState> items = Collections.emptyList();

        public NetworkListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        public View createView(LayoutInflater inflater, int position, ViewGroup parent) {
            return inflater.inflate(R.layout.fb_row_info_two_lines, parent, false);
        }

        /**
         * Both branches set the alert visibility, the second-line text and its style, so a reused
         * row view keeps nothing from a previous network. For an unhealthy item, one line is added
         * per failing check, in a fixed order. For example, an item lacking the SDK and
         * permissions shows those two messages joined by a newline. An unhealthy item that fails
         * none of the five checks gets an empty second line.
         */
        @Override
        public void bindView(View v, Object dataItem) {
            AdapterState item = (AdapterState) dataItem;
            TextView textViewFirstLine = v.findViewById(R.id.text_first_line);
            TextView textViewSecondLine = v.findViewById(R.id.text_second_line);
            ImageView imageView = v.findViewById(R.id.primary_icon);
            ImageView alertIcon = v.findViewById(R.id.secondary_icon);

            textViewFirstLine.setText(item.marketingName);
            alertIcon.setImageResource(R.drawable.fb_ic_warning);

            imageView.setImageResource(item.iconRes);
            if (!item.isHealthy()) {
                alertIcon.setVisibility(View.VISIBLE);
                Resources resources = v.getResources();
                ArrayList<String> messages = new ArrayList<>();
                if (!item.sdkIntegrated) {
                    messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_sdk));
                }
                if (!item.configured) {
                    messages.add(resources.getString(R.string.fb_ts_mediation_network_status_no_dashboard_config));
                }
                if (!item.credentialsFound) {
                    messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_credentials));
                }
                if (item.hasMissingActivities()) {
                    messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_activities));
                }
                if (item.hasMissingPermissions()) {
                    messages.add(resources.getString(R.string.fb_ts_mediation_network_status_missing_permissions));
                }
                textViewSecondLine.setText(TextUtils.join("\n", messages));
                textViewSecondLine.setTextAppearance(v.getContext(), R.style.FB_ListView_TextAppearance_Error);
            } else {
                alertIcon.setVisibility(View.GONE);
                textViewSecondLine.setText(R.string.fb_ts_mediation_network_status_success);
                textViewSecondLine.setTextAppearance(v.getContext(), R.style.FB_ListView_TextAppearance);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getDataItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // The message object is cast without a check, so it must be a List of AdapterState, or
            // bindView's cast fails later.
            this.items = (List<AdapterState>) msg.obj;

            notifyDataSetChanged();
            // Returning true marks the message as consumed for the dispatching Handler.
            return true;
        }
    }
}
