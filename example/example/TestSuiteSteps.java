/*
 * Opens the test suite the way a host app would, prints the splash text, and waits until the
 * manifest checks are done and the splash time has passed. It then prints every row of the network
 * list and taps the last row that begins with "Mintegral " (row 0 if there is none). Finally it
 * prints that network's status rows and closes the suite.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.TestSuiteActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

import adserver.StandInAdServer;
import app.testsuite.ui.adapterstatus.AdapterStatusRepository;

/**
 * Opens the test suite the way a host app does, after the SDK's start, and prints what its
 * network list and one network's status screen show.
 */
public final class TestSuiteSteps {

    private TestSuiteSteps() {
    }

    public static void run(ExampleActivity activity, StandInAdServer server) throws Exception {
        activity.startActivity(new Intent(activity, TestSuiteActivity.class));
        // Under Robolectric, startActivity only records the intent; the intent is taken back here
        // and the activity is built from it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity suite = Robolectric.buildActivity(TestSuiteActivity.class, intent).setup().get();
        ExampleLauncher.print("test suite splash: " + text(suite.findViewById(R.id.sdk_version)));

        // Once the manifest checks have run and the splash has been up for its minimum time, the
        // list replaces it.
        ExampleLauncher.waitFor(() -> AdapterStatusRepository.getInstance().activitiesChecked);
        // idleFor moves the main looper's clock forward 2 s, so the splash's delayed tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ExampleLauncher.waitFor(() -> suite.findViewById(R.id.networks_list) != null
                && ((ListView) suite.findViewById(R.id.networks_list)).getCount() > 1);
        ExampleLauncher.print("test suite list: " + text(suite.findViewById(R.id.status_display)) + " - "
                + text(suite.findViewById(R.id.status_mediation_summary)));
        ListView list = suite.findViewById(R.id.networks_list);
        // Stays 0 when no row matches; when several rows match, the last one wins.
        int tapped = 0;
        for (int i = 0; i < list.getCount(); i++) {
            String row = row(list, i);
            ExampleLauncher.print("test suite list row: " + row);
            if (row.startsWith("Mintegral ")) {
                tapped = i;
            }
        }

        // The position is passed as both the position and the id.
        list.performItemClick(list.getChildAt(tapped), tapped, tapped);
        ExampleLauncher.waitFor(() -> suite.findViewById(R.id.network_status_info_list) != null
                && ((ListView) suite.findViewById(R.id.network_status_info_list)).getCount() > 6);
        ExampleLauncher.print("test suite status of " + text(suite.findViewById(R.id.network_name)) + ":");
        ListView status = suite.findViewById(R.id.network_status_info_list);
        for (int i = 0; i < status.getCount(); i++) {
            ExampleLauncher.print("test suite status row: " + row(status, i));
        }

        suite.findViewById(R.id.close).performClick();
        // isFinishing tells whether the close button ended the activity.
        ExampleLauncher.print("test suite closed: " + suite.isFinishing());
    }

    /**
     * A section's text, or a row's two lines.
     */
    private static String row(ListView list, int position) {
        // Each row is built fresh through the adapter with no view to reuse, so rows off screen
        // are read as well.
        View row = list.getAdapter().getView(position, null, list);
        View first = row.findViewById(R.id.text_first_line);
        // Rows without a first-line view are section headers and print in brackets.
        if (first == null) {
            return "[" + text(row) + "]";
        }
        // Newlines in the second line become "; " so each row prints on one line.
        return text(first) + " / " + text(row.findViewById(R.id.text_second_line)).replace("\n", "; ");
    }

    private static String text(View view) {
        // The view is cast to TextView, so it must be one.
        return ((TextView) view).getText().toString();
    }
}
