/*
 * Runnable that records, per adapter state, the activities the app does not declare (checked once)
 * and the permissions the package lacks (checked on every run), then republishes the repository
 * status. Both checks need the app context and are skipped while it is null.
 */
package app.testsuite.ui.adapterstatus;

import app.util.AdapterUtils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.ArrayList;

public class AdapterStatusTask implements Runnable {
    public final AdapterStatusRepository repository;

    public void run() {
        AdapterStatusRepository repository = this.repository;
        // Missing activities are only looked up once
        if (!repository.activitiesChecked) {
            Context app = MediationManager.getInstance().contextRef.getApp();
            if (app != null) {
                for (NetworkAdapter adapter : repository.adapters) {
                    AdapterState state = repository.findByMarketingName(adapter.getMarketingName());
                    if (state != null) {
                        ArrayList<String> missingActivities = new ArrayList<>();
                        for (String activity : adapter.getActivities()) {
                            // Each missing activity is collected by name, and the list replaces
                            // the state's previous one.
                            if (!AdapterUtils.isActivityDeclared(app, activity)) {
                                missingActivities.add(activity);
                            }
                        }
                        state.missingActivities = missingActivities;
                    }
                }
                repository.activitiesChecked = true;
            }
        }

        // Unlike activities, permissions are checked again on every run.
        Context app = MediationManager.getInstance().contextRef.getApp();
        if (app != null) {
            for (NetworkAdapter adapter : repository.adapters) {
                AdapterState state = repository.findByMarketingName(adapter.getMarketingName());
                if (state != null) {
                    PackageManager packageManager = app.getPackageManager();
                    String packageName = app.getPackageName();
                    ArrayList<String> missingPermissions = new ArrayList<>();
                    for (String permission : adapter.getPermissions()) {
                        // checkPermission is asked about the app's own package, and each denied
                        // permission is both logged and collected.
                        if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_DENIED) {
                            Logger.warn("Permission " + permission + " is missing from your manifest and is required for "
                                    + adapter.getMarketingName());
                            missingPermissions.add(permission);
                        }
                    }
                    state.missingPermissions = missingPermissions;
                }
            }
        }
        // Publishes even when no context was available, so receivers still get the current states.
        this.repository.publishStatus();
    }

    public AdapterStatusTask(AdapterStatusRepository repository) {
        this.repository = repository;
    }
}
