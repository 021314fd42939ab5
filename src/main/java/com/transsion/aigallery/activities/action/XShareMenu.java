/*
 * Opens the gallery in "action_xshare" mode to pick 1 to 300 items and records an analytics event.
 * A static check reports whether the fixed XShare send activity is absent on the device.
 */
package com.transsion.aigallery.activities.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.List;

public class XShareMenu extends ActionHandler {

    public XShareMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        AnalyticsLogger.logXShare();
        final Intent intent = new Intent(activity, GalleryActivity.class);
        intent.setAction("action_xshare");
        intent.putExtra("select_floor", 1);
        // The ceiling of 300 matches the largest selection ShareMenu will send.
        intent.putExtra("select_ceiling", 300);
        activity.startActivity(intent);
    }

    /**
     * Targets a fixed component by name, so the query below matches only that one activity.
     */
    private static Intent createXShareIntent() {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.infinix.xshare",
                "com.infinix.xshare.SendActivity"));
        return intent;
    }

    /**
     * Returns true only when the query ran and no activity matched the XShare component.
     */
    public static boolean isXShareMissing(Context context) {
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = null;
        // Below Android M the query is skipped and activities stays null, so the method returns
        // false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activities = pm.queryIntentActivities(createXShareIntent(), PackageManager.MATCH_ALL);
        }
        return activities != null && activities.isEmpty();
    }
}
