/*
 * Logs an analytics event, then starts LauncherActivity from the host's activity, with no extras
 * and no result expected.
 */
package com.transsion.aigallery.activities.action;

import android.content.Intent;

import com.jalrelor.cleaner.view.LauncherActivity;
import com.transsion.aigallery.utils.AnalyticsLogger;

public class LauncherAction extends ActionHandler {
    public LauncherAction(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        AnalyticsLogger.logClean();
        Intent intent = new Intent(activity, LauncherActivity.class);
        activity.startActivity(intent);
    }
}
