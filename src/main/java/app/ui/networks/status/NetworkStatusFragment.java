/*
 * Shows, in one list, the integration status of the single network named by the NETWORK_NAME
 * argument, plus optional test-mode and placement-testing sections. onViewCreated builds the fixed
 * status rows and every section adapter. onStart then binds a per-network AdapterController to
 * both placement controllers and registers for codes 4, 5 and 8, and onStop undoes these steps in
 * reverse. Code 4 and 5 messages deliver placement rows and rebuild the composite list from
 * whichever sections have content, while code 8 updates the test-mode row. The test-mode toggle
 * calls applyTestMode, which needs the controller held only between onStart and onStop.
 */
package app.ui.networks.status;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.data.TSNetworkConfig;

import app.testsuite.ui.adapterstatus.AdapterController;
import app.testsuite.ui.adapterstatus.AdapterState;
import app.testsuite.ui.adapterstatus.AdapterStatusRepository;
import app.testsuite.ui.adapters.CompositeAdapter;
import app.testsuite.ui.adapters.SectionAdapter;
import app.testsuite.ui.messaging.CallbackRegistry;
import app.testsuite.ui.networks.rows.NetworkTestController;
import app.testsuite.ui.networks.rows.StatusRow;
import app.testsuite.ui.networks.rows.StatusRowSource;
import app.testsuite.ui.networks.rows.TestModeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Renders all the information (status, test controller for instances/PMN) of the selected network
 */
public class NetworkStatusFragment extends Fragment {

    /**
     * These adapters are built once in onViewCreated and reused by the message handler each time
     * it rebuilds compositeAdapter. testModeAdapter and testModeSection stay null for networks
     * without test mode support.
     */
    public ListView listView;
    public CompositeAdapter compositeAdapter;
    public SectionAdapter testModeSection;
    public TestModeAdapter testModeAdapter;
    public ListAdapter headerAdapter;
    public NetworkTestController instancesController;
    public NetworkTestController programmaticController;
    public ListAdapter instancesAdapter;
    public ListAdapter programmaticAdapter;

    /**
     * Set in onStart and cleared in onStop. applyTestMode dereferences it, so it is usable only
     * while the fragment is started.
     */
    public AdapterController networkController;
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // rows for the network instances (4) or the programmatic instances (5)
                case 4:
                case 5:

                    // The payload pairs a network name with its rows. Rows that name a different
                    // network than this fragment's argument are not applied.
                    Pair msgData = (Pair) message.obj;
                    if (((String) msgData.first).equals(getArguments().getString("NETWORK_NAME"))) {
                        List rows = (List) msgData.second;
                        if (message.what == 4) {
                            instancesController.rows = rows;
                            // Each new row list gets a fresh rowStates map, which drops any state
                            // kept for the previous rows.
                            instancesController.rowStates = new HashMap<>();
                            instancesController.notifyDataSetChanged();
                        } else {
                            programmaticController.rows = rows;
                            programmaticController.rowStates = new HashMap<>();
                            programmaticController.notifyDataSetChanged();
                        }
                    }

                    // This rebuild runs for every code 4 or 5 message, whether or not the name
                    // matched. Sections keep a fixed order and appear only when they have content.
                    // For example, a network with test mode, three instance rows and no
                    // programmatic rows yields header, test mode and instances.
                    ArrayList<Adapter> adapters = new ArrayList<>();
                    adapters.add(headerAdapter);
                    if (testModeAdapter != null) {
                        adapters.add(testModeSection);
                    }
                    if (instancesController.rows.size() > 0) {
                        adapters.add(instancesAdapter);
                    }
                    if (programmaticController.rows.size() > 0) {
                        adapters.add(programmaticAdapter);
                    }
                    // A new CompositeAdapter is built and set on the list each time, rather than
                    // changing the current one.
                    compositeAdapter = new CompositeAdapter();
                    compositeAdapter.setAdapters(adapters);
                    listView.setAdapter(compositeAdapter);
                    break;

                // test mode state of the network
                case 8:
                    // The null check covers networks without test mode support, because
                    // onViewCreated never creates the adapter for them.
                    if (testModeAdapter != null) {
                        testModeAdapter.testModeState = (Pair) message.obj;
                        testModeAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Runs when the test-mode row is toggled, passed in as this::applyTestMode. If the
     * controller's state has true as its second element, setTestMode(false) is called, and if
     * false, setTestMode(true). reload runs even when the adapter reports no test mode.
     */
    private void applyTestMode() {
        AdapterController controller = this.networkController;
        // Flip the adapter's test mode; enable it when the current state is unknown
        if (controller.networkAdapter.hasTestMode()) {
            NetworkAdapter networkAdapter = controller.networkAdapter;
            Pair testModeState = controller.testModeState;
            networkAdapter.setTestMode(testModeState == null || !(Boolean) testModeState.second);
        }
        controller.reload();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fb_fragment_network_status, container, false);
    }

    /**
     * Asks both placement controllers to refresh once the view is torn down. Both were created in
     * onViewCreated, which precedes this in the lifecycle.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instancesController.refresh();
        programmaticController.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // All three codes share one callback, which branches on message.what.
        CallbackRegistry.addCallback(4, messageCallback);
        CallbackRegistry.addCallback(5, messageCallback);
        CallbackRegistry.addCallback(8, messageCallback);


        // The controller is looked up by the same argument name and then shared with both
        // placement controllers, which keep it until onStop clears them.
        this.networkController = AdapterController.forNetwork(getArguments().getString("NETWORK_NAME"));

        this.instancesController.adapterController = this.networkController;
        this.programmaticController.adapterController = this.networkController;

    }

    @Override
    public void onStop() {
        // Teardown reverses onStart. The placement controllers drop their reference first. Next,
        // the controller's config listener is removed from the mediation manager's listener
        // collection while networkController is still non-null. Only after that is the field
        // cleared.
        this.programmaticController.adapterController = null;
        this.instancesController.adapterController = null;

        Runnable configChangedListener = this.networkController.configChangedListener;
        MediationManager.getInstance().mediateEndpointRequester.configChangedListeners.remove(configChangedListener);
        this.networkController = null;

        // After these removals, code 4, 5 and 8 messages no longer reach this fragment.
        CallbackRegistry.removeCallback(8, messageCallback);
        CallbackRegistry.removeCallback(4, messageCallback);
        CallbackRegistry.removeCallback(5, messageCallback);

        super.onStop();
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStack();
            }
        });

        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // listView must be assigned before the first createHeaderInfo call, because that method
        // uses it both as the outer instance for FixedViewInfo and as the inflate parent.
        listView = v.findViewById(R.id.network_status_info_list);

        LayoutInflater inflater = LayoutInflater.from(v.getContext());

        Set<ListView.FixedViewInfo> statusHeaders = Collections.singleton(createHeaderInfo(inflater, "Status", R.layout.fb_row_section_header, getString(R.string.fb_ts_network_integration_status_header)));
        ArrayList<StatusRow> statusRows = new ArrayList<>();
        ArrayList<ListView.FixedViewInfo> statusFooters = new ArrayList<>();

        // The status record is looked up by the display name that the list screen passed in the
        // arguments.
        AdapterState networkStatus = AdapterStatusRepository.getInstance().findByMarketingName(getArguments().getString("NETWORK_NAME"));
        ((TextView)v.findViewById(R.id.network_name)).setText(networkStatus.marketingName);

        // Status rows end up in the order configuration, credentials, SDK, activities,
        // permissions. The SDK row is built first but appended after credentials. The third
        // StatusRow argument is the failure flag that the allOk scan reads.
        if (networkStatus.configured) {
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_configuration_ok_first_line, R.drawable.fb_ic_configured_success, false, true, getString(R.string.fb_ts_network_configuration_second_line))
            );
        } else {
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_configuration_failed_first_line, R.drawable.fb_ic_configured_failure, true, true, getString(R.string.fb_ts_network_configuration_second_line))
            );
        }

        StatusRow sdkRow;
        if (networkStatus.sdkIntegrated) {
            sdkRow = new StatusRow(R.string.fb_ts_network_sdk_integrated, R.drawable.fb_ic_sdk_integrated_success, false, !networkStatus.sdkDetail.isEmpty(), networkStatus.sdkDetail);
        } else if (networkStatus.startupError != null) {
            String errorString = getString(R.string.fb_ts_mediation_network_status_unknown_reason);
            switch (networkStatus.startupError) {
                case CLEAR_TEXT_PERMITTED_IS_FALSE:
                    errorString = getString(R.string.fb_ts_mediation_network_status_clear_text_traffic_permitted_false);
                    break;
                default:
                    break;
            }
            sdkRow = new StatusRow(R.string.fb_ts_network_sdk_not_integrated, R.drawable.fb_ic_sdk_integrated_failure, true, true, errorString);
        } else {
            // With neither SDK integration nor a startup error, the failed SDK row has no
            // second-line text.
            sdkRow = new StatusRow(R.string.fb_ts_network_sdk_not_integrated, R.drawable.fb_ic_sdk_integrated_failure, true, true, null);
        }

        if (networkStatus.credentialsFound) {
            // Credentials are joined with a comma and a line break between entries, so entries a
            // and b become a, then a line break, then b. An empty collection gives an empty string
            // and a false fourth argument.
            StringBuilder sb = new StringBuilder();
            for (String credential : networkStatus.credentials) {
                if (sb.length() > 0) {
                    sb.append(",\n");
                }

                sb.append(credential);
            }
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_credentials_found, R.drawable.fb_ic_credentials_success, false, sb.length() > 0, sb.toString())
            );
        } else {
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_credentials_not_found, R.drawable.fb_ic_credentials_failure, true, false, null)
            );
        }
        statusRows.add(sdkRow);

        if (!networkStatus.hasMissingActivities()) {
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_all_activities_present, R.drawable.fb_ic_activities_success, false, false, null)
            );
        } else {
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_missing_activities, R.drawable.fb_ic_activities_failure, true, false, null)
            );
        }

        if (!networkStatus.hasMissingPermissions()) {
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_all_permissions_present, R.drawable.fb_ic_permissions_success, false, false, null)
            );
        } else {
            statusRows.add(
                    new StatusRow(R.string.fb_ts_network_missing_permissions, R.drawable.fb_ic_permissions_failure, true, false, null)
            );

        }

        StatusRowSource statusRowSource = new StatusRowSource(inflater, statusRows);

        headerAdapter = new SectionAdapter(new ArrayList<>(statusHeaders), statusFooters, statusRowSource);

        // allOk stays true only when no status row was built with its failure flag set. Both
        // placement controllers receive the result.
        boolean allOk = true;
        for (StatusRow row : statusRows) {
            if (row.failed) {
                allOk = false;
                break;
            }
        }

        // Test Mode
        if (networkStatus.testModeSupported) {
            // The adapter is created only for networks that support test mode, starting from the
            // network's current enabled flag. Its toggle action is applyTestMode.
            testModeAdapter = new TestModeAdapter(inflater, this::applyTestMode, networkStatus.testModeEnabled);
            ArrayList<ListView.FixedViewInfo> testModeHeaders = createSection(inflater, "Test Mode", getString(R.string.fb_ts_network_test_mode_header));
            ArrayList<ListView.FixedViewInfo> testModeFooters = new ArrayList<>();

            testModeSection = new SectionAdapter(testModeHeaders, testModeFooters, testModeAdapter);
        }

        // Programmatic / Instances
        instancesController = new NetworkTestController(inflater);
        // allOk is set before any rows arrive, and the controller is told to redraw with it.
        instancesController.allOk = allOk;
        instancesController.notifyDataSetChanged();

        // The section title is formatted around the network's placement label resource.
        ArrayList<ListView.FixedViewInfo> placementHeaders = createSection(
                LayoutInflater.from(getActivity()),
                "Network Instances",
                getString(R.string.fb_ts_network_mediation_placements_header, getString(networkStatus.placementsLabelRes))
        );
        ArrayList<ListView.FixedViewInfo> placementFooters = new ArrayList<>();

        instancesAdapter = new SectionAdapter(placementHeaders, placementFooters, instancesController);

        programmaticController = new NetworkTestController(inflater);
        programmaticController.allOk = allOk;
        programmaticController.notifyDataSetChanged();

        ArrayList<ListView.FixedViewInfo> programmaticPlacementHeaders;
        ArrayList<ListView.FixedViewInfo> programmaticPlacementFooters;

        // Both branches build the same header. Networks outside the PMN-ready set also get a
        // footer saying that testing is disabled.
        boolean testingSupported = TSNetworkConfig.PMN_TESTING_READY_NETWORKS.contains(networkStatus.network);

        if (testingSupported) {
            // Create normal header and empty footer
            programmaticPlacementHeaders = createSection(
                    LayoutInflater.from(getActivity()),
                    "Programmatic Network Instances",
                    getString(R.string.fb_ts_network_programmatic_placements_header, getString(networkStatus.placementsLabelRes))
            );
            programmaticPlacementFooters = new ArrayList<>();
        } else {
            // Create normal header
            programmaticPlacementHeaders = createSection(
                    LayoutInflater.from(getActivity()),
                    "Programmatic Network Instances",
                    getString(R.string.fb_ts_network_programmatic_placements_header, getString(networkStatus.placementsLabelRes))
            );
            // Create footer telling that PMN testing is disabled
            programmaticPlacementFooters = new ArrayList<>(Collections.singleton(
                    createHeaderInfo(
                            LayoutInflater.from(getActivity()),
                            "PMN Testing disabled",
                            R.layout.fb_row_section_footer,
                            getString(R.string.fb_ts_network_programmatic_testing_disabled)
                    )
                )
            );
        }

        programmaticAdapter = new SectionAdapter(programmaticPlacementHeaders, programmaticPlacementFooters, programmaticController);

        // At first the list shows only the bare status rows. The sectioned header and the other
        // sections replace them once a code 4 or 5 message triggers a rebuild.
        compositeAdapter = new CompositeAdapter();
        compositeAdapter.setAdapters(Collections.singletonList(statusRowSource));
        listView.setAdapter(compositeAdapter);
    }

    @NonNull
    public final ArrayList<ListView.FixedViewInfo> createSection(LayoutInflater inflater, String tag, @NonNull String valueName) {
        return new ArrayList<>(Collections.singleton(createHeaderInfo(inflater, tag, R.layout.fb_row_section_header, valueName)));
    }

    @NonNull
    public final ListView.FixedViewInfo createHeaderInfo(@NonNull LayoutInflater inflater, String tag, @LayoutRes int resource, @NonNull String valueName) {
        ListView.FixedViewInfo info = listView.new FixedViewInfo();
        info.data = tag;
        info.isSelectable = false;
        View openView = inflater.inflate(resource, listView, false);
        ((TextView) openView).setText(valueName);
        info.view = openView;
        return info;
    }
}
