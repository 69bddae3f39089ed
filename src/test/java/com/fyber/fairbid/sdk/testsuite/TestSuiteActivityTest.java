/*
 * Opens the test suite activity after a configured start and walks its screens: splash with the
 * SDK version, the network list, one network's status page, then back and close. showList waits
 * out the manifest checks and the splash's minimum time. rows renders each list row through the
 * adapter as "first | second", or as a section's text, so whole lists can be compared as strings.
 * tearDown clears the static repository so each test checks its activities afresh.
 */
package com.fyber.fairbid.sdk.testsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.testsuite.ui.adapterstatus.AdapterStatusRepository;
import app.ui.networks.status.NetworkListFragment;
import app.ui.networks.status.NetworkStatusFragment;
import app.ui.networks.status.SplashFragment;
import testsupport.StartedSdk;

/**
 * The test suite opened by the host after the SDK's start: splash, network list, network status.
 */
@RunWith(RobolectricTestRunner.class)
public class TestSuiteActivityTest {

    private StartedSdk sdk;

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.server.stop();
        }
        // The next test's app checks its declared activities afresh.
        AdapterStatusRepository.instance = null;
    }

    @Test
    public void listShowsTheStartedAdaptersAndARowOpensItsStatus() throws Exception {
        // Two networks and three instances, one of them programmatic, all under rewarded placement
        // 7.
        sdk = StartedSdk.start("{\"networks\": ["
                + "{\"name\": \"vungle\", \"configuration\": {\"app_id\": \"vg-app\"}},"
                + "{\"name\": \"mintegral\", \"configuration\": {\"app_id\": \"mt-app\", \"app_key\": \"mt-key\"}}],"
                + "\"placements\": [{\"id\": 7, \"name\": \"Reward\", \"type\": \"rewarded\", \"ad_units\": [{\"id\": 1, \"waterfall\": ["
                + "{\"network\": \"vungle\", \"id\": 1, \"placement_id\": \"vg-r\"},"
                + "{\"network\": \"mintegral\", \"id\": 2, \"placement_id\": \"mt-r\"},"
                + "{\"network\": \"mintegral\", \"id\": 3, \"placement_id\": \"mt-pmn\", \"programmatic\": true}]}]}]}");
        TestSuiteActivity suite = open();
        assertTrue(frame(suite) instanceof SplashFragment);
        assertEquals("SDK version 3.3.0", text(suite.findViewById(R.id.sdk_version)));

        ListView list = showList(suite);
        List<String> expected = new ArrayList<>();
        // The expected names are those of every adapter in the pool except the marketplace one,
        // sorted.
        for (NetworkAdapter adapter : sdk.config().getAdapterPool().all.values()) {
            if (adapter.getNetwork() != Network.FYBERMARKETPLACE) {
                expected.add(adapter.getMarketingName());
            }
        }
        expected.sort(null);
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            // Keeps the text before " | "; a row without the separator stays whole.
            names.add(row.split(" \\| ")[0]);
        }
        // The footer row comes after the sorted names, so it is appended after sorting.
        expected.add("Only networks that are configured or integrated are listed.");
        assertEquals(expected, names);
        // This test declares none of the second network's activities, so its row reports them
        // missing.
        assertTrue(rows(list).contains("Mintegral | Activities missing from the manifest"));

        // Rows begin with the sorted adapters, so the name's index is also its row position. It is
        // passed as both position and id.
        int mintegral = expected.indexOf("Mintegral");
        list.performItemClick(list.getChildAt(mintegral), mintegral, mintegral);
        // More than 6 rows means the instance sections have been filled in, not just the check
        // rows.
        StartedSdk.waitFor(() -> frame(suite) instanceof NetworkStatusFragment
                && ((ListView) suite.findViewById(R.id.network_status_info_list)).getCount() > 6);
        assertEquals("Mintegral", text(suite.findViewById(R.id.network_name)));
        // Section titles have no " | "; the check rows have empty second lines. Each instance row
        // shows the instance id, the ad type and the placement's name and id.
        assertEquals(Arrays.asList("Integration status",
                "Configured on the dashboard | ", "Credentials found | ", "SDK integrated | ",
                "Activities missing from the manifest | ", "All permissions declared | ",
                "Mediation instances (Placement ID)", "mt-r | REWARDED · placement Reward (7)",
                "Programmatic instances (Placement ID)", "mt-pmn | REWARDED · placement Reward (7)"),
                rows(suite.findViewById(R.id.network_status_info_list)));

        suite.findViewById(R.id.back).performClick();
        StartedSdk.waitFor(() -> frame(suite) instanceof NetworkListFragment);
    }

    @Test
    public void missingCredentialsShowAsAnIssueAndCloseFinishes() throws Exception {
        sdk = StartedSdk.start("{\"networks\": [{\"name\": \"tapjoy\", \"configuration\": {\"app_id\": \"tj-app\"}},"
                + "{\"name\": \"applovin\", \"configuration\": {\"sdk_key\": \"k\"}}],"
                + "\"placements\": [{\"id\": 7, \"name\": \"Reward\", \"type\": \"rewarded\", \"ad_units\": [{\"id\": 1, \"waterfall\": ["
                + "{\"network\": \"tapjoy\", \"id\": 1, \"placement_id\": \"tj-r\"},"
                + "{\"network\": \"applovin\", \"id\": 2, \"placement_id\": \"al-r\"}]}]}]}");
        // The host app's manifest declares AppLovin's activity.
        shadowOf(sdk.activity.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(sdk.activity, "com.applovin.adview.AppLovinInterstitialActivity"));
        TestSuiteActivity suite = open();
        ListView list = showList(suite);
        // The first network's two issues share one row, on separate lines.
        assertTrue(rows(list).contains("Tapjoy | Credentials missing\nActivities missing from the manifest"));
        assertTrue(rows(list).contains("AppLovin | Ready"));
        assertEquals("Needs attention", text(suite.findViewById(R.id.status_display)));
        // The count covers every listed network, not only the two configured, so only the one
        // ready network is left out of the 7.
        assertEquals("7 of 8 networks need attention", text(suite.findViewById(R.id.status_mediation_summary)));

        suite.findViewById(R.id.close).performClick();
        assertTrue(suite.isFinishing());
    }

    private TestSuiteActivity open() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(TestSuiteActivity.class, new Intent(sdk.activity, TestSuiteActivity.class))
                .setup().get();
    }

    /**
     * Waits for the manifest checks, lets the splash's minimum time pass and waits until the list
     * shows its rows.
     */
    private static ListView showList(TestSuiteActivity suite) throws Exception {
        StartedSdk.waitFor(() -> AdapterStatusRepository.getInstance().activitiesChecked);
        // Advances the main looper by 2 s of virtual time, past the splash's minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StartedSdk.waitFor(() -> frame(suite) instanceof NetworkListFragment
                && suite.findViewById(R.id.networks_list) != null
                && ((ListView) suite.findViewById(R.id.networks_list)).getCount() > 1);
        return suite.findViewById(R.id.networks_list);
    }

    private static Fragment frame(TestSuiteActivity suite) {
        return suite.getFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Each row as the list draws it: a section's text, or a row's two lines.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row from the adapter with no recycled view, so rows outside the visible
            // area are included too.
            View row = list.getAdapter().getView(i, null, list);
            View first = row.findViewById(R.id.text_first_line);
            // A row with no first-line view is a section header, so its own text is taken.
            rows.add(first == null ? text(row) : text(first) + " | " + text(row.findViewById(R.id.text_second_line)));
        }
        return rows;
    }
}
