package com.transsion.util;

import android.app.Activity;
import android.view.View;

/** Hides the system bars while the editor is in front and gives them back when it stops. */
public class SystemUiHelper {
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void onActivityStart(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
    }

    public static void onActivityStop(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
