/*
 * Runs the splash screen's two timers through the shared callback registry. While resumed, it
 * posts delayed codes 3 and 7 and listens for them: code 3 reveals the progress group and close
 * button, and code 7 changes the progress message.
 */
package app.ui.networks.status;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fyber.fairbid.sdk.R;

import app.testsuite.ui.messaging.CallbackRegistry;

/**
 * Splash screen; shows the progress and the close button after a minimum duration
 * and updates the progress message after an extended duration
 */
public class SplashFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fb_fragment_splash_screen, container, false);

        ((TextView) view.findViewById(R.id.sdk_version)).setText(getString(R.string.fb_ts_sdk_version, "3.3.0"));

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // Pending messages are removed along with the callbacks, so a pause restarts both timers
        // from zero on the next resume.
        CallbackRegistry.removeCallback(3, messageCallback);
        CallbackRegistry.removeCallback(7, messageCallback);

        CallbackRegistry.handler.removeMessages(7);
        CallbackRegistry.handler.removeMessages(3);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        CallbackRegistry.addCallback(3, messageCallback);
        CallbackRegistry.addCallback(7, messageCallback);

        // Both delays, in milliseconds, come from integer resources. They are posted after
        // registration, so the callback is already in place when they fire.
        CallbackRegistry.handler.sendEmptyMessageDelayed(3, getResources().getInteger(R.integer.fb_splash_screen_min_duration));
        CallbackRegistry.handler.sendEmptyMessageDelayed(7, getResources().getInteger(R.integer.fb_splash_screen_extended_duration));
    }

    /**
     * Reaches views through getView(). Because onPause removes both pending messages, these codes
     * arrive only between onResume and onPause, while the view exists.
     */
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            switch (m.what) {
                // minimum splash duration passed
                case 3:
                    getView().findViewById(R.id.progress_group).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.close).setVisibility(View.VISIBLE);
                    break;
                // extended splash duration passed
                case 7:
                    ((TextView) getView().findViewById(R.id.progress_message)).setText(R.string.fb_ts_configuration_fetching_extended);
                    break;
            }
            return false;
        }
    };
}
