/*
 * Reads the top safe inset of the display cut-out from the root insets of the activity's window. A
 * non-Activity context, a window without insets yet or a screen without a cut-out each give 0,
 * which isNotchScreen reads as no notch.
 */
package com.transsion.util;

import android.app.Activity;
import android.content.Context;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/** Display cut-out (notch) of the screen the editor shows on. */
public class NotchUtils {
    public static boolean isNotchScreen(Context context) {
        return getNotchHeight(context) > 0;
    }

    public static int getNotchHeight(Context context) {
        if (!(context instanceof Activity)) {
            return 0;
        }
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
