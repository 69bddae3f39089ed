package com.fyber.fairbid.sdk.testsuite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.sdk.R;

import app.testsuite.ui.FinishOnClickListener;
import app.testsuite.ui.SlideInListener;
import app.testsuite.ui.adapterstatus.AdapterStatusRepository;
import app.testsuite.ui.adapterstatus.AdapterStatusTask;
import app.testsuite.ui.messaging.CallbackRegistry;
import app.ui.networks.status.NetworkListFragment;
import app.ui.networks.status.SplashFragment;

/**
 * Hosts the test suite: a sheet slides in over the app showing the splash screen, which gives way
 * to the network list once the configuration has arrived (message 6) and the splash has been up
 * for its minimum time (message 3).
 */
public class TestSuiteActivity extends Activity {
    public AdapterStatusRepository repository;
    /**
     * Set when the sheet starts sliding in.
     */
    public boolean slidIn = false;
    public boolean configReady = false;
    public boolean minSplashElapsed = false;
    public boolean listShown = false;
    public boolean resumed = false;

    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Both messages share this callback. Each one only sets its flag and then retries
            // showNetworkList, so they may arrive in either order.
            if (msg.what == 6) {
                configReady = true;
            } else if (msg.what == 3) {
                minSplashElapsed = true;
            }
            showNetworkList();
            return false;
        }
    };

    public static void setSlidIn(TestSuiteActivity activity, boolean slidIn) {
        activity.slidIn = slidIn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_activity_test_suite);

        View sheet = findViewById(R.id.fragment_frame);
        sheet.addOnLayoutChangeListener(new SlideInListener(this, sheet));
        findViewById(R.id.test_suite_scrim).setOnClickListener(new FinishOnClickListener(this));

        // The callbacks are registered before the splash is added, so its message 3 finds them.
        CallbackRegistry.addCallback(3, messageCallback);
        CallbackRegistry.addCallback(6, messageCallback);

        // A recreated activity gets its fragments back; only a restored splash sends message 3
        // again, so a restored list is not replaced.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_frame, new SplashFragment())
                    .commit();
        }

        // This is read before getInstance. opened is true only when an earlier opening already
        // created the repository.
        boolean opened = AdapterStatusRepository.instance != null;
        repository = AdapterStatusRepository.getInstance();
        if (opened) {
            // The repository registers its config listener once per process; a later opening
            // needs it again to receive message 6.
            MediationManager.getInstance().getMediateEndpointRequester().getConfigurationFuture().addListener(repository.configListener, repository.executor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before the retry, so messages that arrived while paused show the list
        // now.
        resumed = true;
        repository.executor.execute(new AdapterStatusTask(repository));
        showNetworkList();
    }

    @Override
    protected void onPause() {
        // While paused, a message only records its flag. onResume then shows the list.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the callbacks stops the registry from calling a destroyed activity.
        CallbackRegistry.removeCallback(3, messageCallback);
        CallbackRegistry.removeCallback(6, messageCallback);
        super.onDestroy();
    }

    /**
     * Replaces the splash with the network list once, and only while resumed. It is called back
     * from CallbackRegistry, so the transaction is committed, not run at once.
     */
    public final void showNetworkList() {
        if (!listShown && configReady && minSplashElapsed && resumed) {
            // listShown is set before the commit, so a later message cannot add a second list.
            listShown = true;
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_frame, new NetworkListFragment())
                    .commit();
        }
    }
}
