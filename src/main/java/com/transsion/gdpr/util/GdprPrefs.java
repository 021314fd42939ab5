/*
 * Stores the privacy-accepted flag in the "sp_gdpr" preferences and keeps a static cached copy of
 * it. isAccepted reads the preference once and then reuses the cached value until setAccepted
 * writes a new one and marks the cache stale.
 */
package com.transsion.gdpr.util;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Class to read/write privacy protection SP.
 */
public class GdprPrefs {

    private static boolean cacheStale = true;
    private static boolean accepted;

    public static boolean isAccepted(Context context) {
        if (cacheStale) {
            accepted = readBoolean(context, "is_accept_gdpr", false);
            cacheStale = false;
        }
        return accepted;
    }

    public static void setAccepted(Context context, boolean accepted) {
        writeBoolean(context, "is_accept_gdpr", accepted);
        cacheStale = true;
    }

    public static boolean readBoolean(Context context, String key,
            boolean defaultValue) {
        return context.getSharedPreferences("sp_gdpr", Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    @SuppressLint("ApplySharedPref")
    public static void writeBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences("sp_gdpr", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .commit();
    }
}
