/*
 * Queries the system ActivityManager through MainApp's application context and returns a newly
 * allocated, freshly filled MemoryInfo snapshot on each call.
 */
package com.transsion.aigallery.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.transsion.aigallery.main.MainApp;

public class MemoryUtils {
    public static ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) MainApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi;
    }
}
