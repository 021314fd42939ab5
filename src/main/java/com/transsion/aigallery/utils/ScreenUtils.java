/*
 * Detects whether the screen has a cutout and uses the answer to decide how fullscreen mode
 * changes the window; also offers helpers for orientation, status bar icon tint and image size
 * limits. hasNotch runs a chain of probes once, in order: a package manager feature, two
 * reflection lookups of vendor utility classes, a system property read, then an aspect-ratio
 * check. It caches the first hit in notchState. setFullscreen reads that cache through
 * needsInsetPadding, and the delayed helpers post their work on the application's handler.
 */
package com.transsion.aigallery.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.transsion.aigallery.main.MainApp;

import java.lang.reflect.Method;

public class ScreenUtils {
    private static final int UNKNOWN = 0;
    private static final int HAS_OPPO_NOTCH = 1 << 0;
    private static final int HAS_FT_NOTCH = 1 << 1;
    private static final int HAS_HUAWEI_NOTCH = 1 << 2;
    private static final int HAS_MIUI_NOTCH = 1 << 3;
    private static final int HAS_NOTCH_IN_SCREEN = 1 << 4;
    private static final int NO_NOTCH = 1 << 8;

    /**
     * Set by the first hasNotch call and never reset, so later calls skip the probes; the bit
     * values only label which probe matched.
     */
    private static int notchState = UNKNOWN;

    private static boolean needsInsetPadding(Context context) {
        // True when no cutout was detected, or when one was inferred only from the aspect ratio;
        // in those cases setFullscreen also toggles the window's FLAG_FULLSCREEN.
        return !hasNotch(context) || notchState == HAS_NOTCH_IN_SCREEN;
    }

    public static boolean hasNotch(Context context) {
        // The probes run in a fixed order and the first match wins, so a device matching several
        // records only the earliest; NO_NOTCH is cached too, so a negative answer is never
        // retried.
        if (notchState == UNKNOWN) {
            if (hasOppoNotch(context)) {
                notchState = HAS_OPPO_NOTCH;
                return true;
            }
            if (hasFtNotch(context)) {
                notchState = HAS_FT_NOTCH;
                return true;
            }
            if (hasHuaweiNotch(context)) {
                notchState = HAS_HUAWEI_NOTCH;
                return true;
            }
            if (hasMiuiNotch(context)) {
                notchState = HAS_MIUI_NOTCH;
                return true;
            }
            if (isTallScreen(context)) {
                notchState = HAS_NOTCH_IN_SCREEN;
                return true;
            }
            notchState = NO_NOTCH;
            return false;
        }
        return notchState != NO_NOTCH;
    }

    /**
     * Determine the ratio of width to height
     */
    private static boolean isTallScreen(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return false;
        }
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        int height;
        int width;
        Configuration cf = context.getResources().getConfiguration();
        // Swaps the dimensions in landscape so that height is always the portrait height.
        if(cf.orientation == Configuration.ORIENTATION_PORTRAIT){
            height = dm.heightPixels;
            width = dm.widthPixels;
        } else {
            height = dm.widthPixels;
            width = dm.heightPixels;
        }
        // True only when height exceeds twice the width: 1080x2400 gives 2160 < 2400, which is
        // true, while 1080x2160 is exactly 2:1 and gives false.
        return width * 2 < height;
    }

    private static boolean hasOppoNotch(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    @SuppressLint("PrivateApi")
    public static boolean hasFtNotch(Context context) {
        boolean canDeviceNochSupport = false;
        try {
            // Resolved by reflection; when the class or method is absent, the exception is printed
            // and the result stays false.
            Class localClass = context.getClassLoader().loadClass("android.util.FtFeature");
            Method targetMethod = localClass.getDeclaredMethod("isFeatureSupport", int.class);
            if (targetMethod != null) {
                // Invokes a static method, so the receiver argument is ignored; the Boolean result
                // is unboxed directly.
                canDeviceNochSupport = (Boolean) targetMethod.invoke(localClass, 32);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canDeviceNochSupport;
    }

    private static boolean hasHuaweiNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Any reflection failure, including a class that is absent on the device, leaves ret
            // false.
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @SuppressLint("PrivateApi")
    private static boolean hasMiuiNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getDeclaredMethod("getInt", String.class, int.class);
            // Reads an integer system property through reflection with a default of 0; only the
            // value 1 counts as a cutout.
            ret = ((int) get.invoke(SystemProperties, "ro.miui.notch", 0)) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On a positive result, when the context is an Activity, this probe also adds extra flags
        // to its window through reflection; a failure there does not change the returned value.
        if (ret && context instanceof Activity) {
            try {
                ClassLoader cl = context.getClassLoader();
                Class WindowManager_LayoutParams = cl.loadClass("android.view.Window");
                Method addExtraFlags = WindowManager_LayoutParams.getMethod("addExtraFlags", int.class);
                addExtraFlags.invoke(((Activity) context).getWindow(), 0x00000100 | 0x00000200 | 0x00000400);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static void setFullscreen(boolean flg, Activity activity) {
        boolean needsInsetPadding = needsInsetPadding(activity);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The layout flags are set in both modes, so content is always laid out as if the
        // navigation bar were hidden; only the low-profile and hide-navigation bits are switched.
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (flg) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // FLAG_FULLSCREEN on the window is toggled only when needsInsetPadding holds; on
            // devices with a probe-detected cutout only the system UI flags change.
            if (needsInsetPadding) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE
                    & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (needsInsetPadding) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Determine the width or height range of the picture and the screen
     */
    public static boolean isWithinScreenLimit(int width, int height) {
        DisplayMetrics dm = MainApp.getContext().getResources().getDisplayMetrics();
        // Example: a 1080x2400 screen gives a limit of 4800, so a 5000x3000 image returns false
        // while a 4800x100 image returns true.
        int screenLimit = Math.max(dm.widthPixels, dm.heightPixels) * 2;
        int imageMaxSpec = Math.max(width, height);
        System.out.println("checkGifIsL" + screenLimit + "=========" + imageMaxSpec);
        return !(imageMaxSpec > screenLimit);
    }

    public static void setLandscapeDelayed(Activity activity, long delayMillis) {
        // The lambda keeps a reference to the Activity until it runs on the handler's thread after
        // the delay.
        MainApp.getHandler().postDelayed(() -> {
            setLandscape(activity);
        }, delayMillis);
    }

    private static void setLandscape(Activity activity) {
        // Requests SCREEN_ORIENTATION_USER, which lets the device rotation and the user's
        // preference choose the orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setPortraitDelayed(Activity activity, long delayMillis) {
        MainApp.getHandler().postDelayed(() -> {
            setPortrait(activity);
        }, delayMillis);
    }

    /** Lays the gallery out under the system bars, with the bars shown, after delayMillis. */
    public static void setupWindow(Activity activity, long delayMillis) {
        // Runs setFullscreen(false), which clears the hide-navigation and low-profile bits while
        // keeping the stable layout flags.
        MainApp.getHandler().postDelayed(() -> setFullscreen(false, activity), delayMillis);
    }

    public static void setLightStatusBar(boolean light, Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Starts from the current visibility, so only the light-status-bar bit changes and the
        // flags set by setFullscreen are preserved.
        int flags = decorView.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
