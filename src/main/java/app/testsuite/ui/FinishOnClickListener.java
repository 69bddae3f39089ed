package app.testsuite.ui;

import android.view.View;

import com.fyber.fairbid.sdk.testsuite.TestSuiteActivity;

/**
 *  Finishes the TestSuiteActivity when the watched view is clicked.
 */

public class FinishOnClickListener implements View.OnClickListener{

    public final TestSuiteActivity activity;

    public FinishOnClickListener(TestSuiteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Finishing closes the whole test suite screen, not just the view that was clicked; any
        // view can use this listener.
        activity.finish();
    }
}
