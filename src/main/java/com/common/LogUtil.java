package com.common;

import android.util.Log;

/** Debug log of the editor. */
public class LogUtil {
    public static void log(String tag, String tag2, String msg) {
        Log.d(tag, tag2 + " " + msg);
    }
}
