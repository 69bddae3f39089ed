/*
 * Plays a one-time slide-up entrance of a given view when the watched view first lays out with a
 * nonzero height, then records the slide-in on the activity.
 */
package app.testsuite.ui;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.testsuite.TestSuiteActivity;

/**
 * Triggers the sliding in animation of the view being watched.
 */

public class SlideInListener implements View.OnLayoutChangeListener {

    public final TestSuiteActivity activity;
    public final View slidingView;

    public SlideInListener(TestSuiteActivity activity, View slidingView) {
        this.activity = activity;
        this.slidingView = slidingView;
    }

    @Override
    public void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        final int height = bottom - top;
        // Zero height means nothing is laid out yet, and returning keeps the listener attached so
        // a later layout pass can still start the animation.
        if (height == 0) {
            // Zero height - nothing to do
            return;
        }

        view.setVisibility(View.VISIBLE);
        // Starts 5% further down than top+bottom and decelerates to 0; with top 0 and bottom 800
        // the view starts 840 pixels down.
        ObjectAnimator aninmation = ObjectAnimator.
                ofFloat(slidingView, "translationY", (top + bottom) * 1.05f, 0).
                setDuration(activity.getResources().getInteger(R.integer.fb_splash_screen_slide_in_duration));
        aninmation.setInterpolator(new DecelerateInterpolator());
        aninmation.start();
        // Detaching here makes the animation run once instead of restarting on every later layout
        // change.
        view.removeOnLayoutChangeListener(this);
        TestSuiteActivity.setSlidIn(activity, true);
    }
}
