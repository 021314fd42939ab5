/*
 * Small device queries used by the privacy dialog: whether the screen is pinned in lock task mode,
 * and the default display's width in pixels.
 */
package com.transsion.gdpr.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtils {

    public static boolean isLockTaskMode(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getLockTaskModeState needs API 23. Below that, with no ActivityManager, or on any
            // exception, the result is false.
            if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return manager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        }
        // Returns 0 when no WindowManager is available.
        return 0;
    }

}
