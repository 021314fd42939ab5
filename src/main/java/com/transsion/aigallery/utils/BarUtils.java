/*
 * Reads system bar and screen sizes from platform dimension resources and display metrics, and
 * derives a photo's rotation from its EXIF orientation tag. Navigation bar height depends on
 * shared static state. hasNavigationBar records whether the real display is larger than the usable
 * area. getNavigationBarHeight returns a non-zero size only when that flag is set and the global
 * gesture setting is not 1, so hasNavigationBar must run first. getExifRotation opens a read
 * descriptor for non-local media, reads the orientation tag and maps it to degrees through
 * exifToDegrees.
 */
package com.transsion.aigallery.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;

import java.io.IOException;

public class BarUtils {
    /**
     * Set by hasNavigationBar and read by isGestureNavigationEnabled; it stays false until
     * hasNavigationBar has been called at least once.
     */
    private static boolean hasNavBar = false;
    //navigation bar height
    public static int getNavigationBarHeight(Context activity) {
        if (!isGestureNavigationEnabled(activity)) return 0;

        Resources resources = activity.getResources();
        // Looks the size up by name in the platform's own resources; if the name is not found the
        // id is 0 and getDimensionPixelSize throws instead of returning a default.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    public static int getScreenWidth(Context context) {
        // Stays 0 when the window service is unavailable, so callers receive 0 instead of an
        // exception.
        int widthPixels = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null){
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            widthPixels = dm.widthPixels;
        }
        return widthPixels;
    }

    @SuppressLint("PrivateApi")
    private static boolean isGestureNavigationEnabled(Context context) {
        // A value of 1 forces a false result; a missing setting reads as 0 and defers to the
        // cached hasNavBar flag.
        int settingValue = Settings.Global.getInt(context.getContentResolver(), "os_navigationbar_gesture", 0);
        if (settingValue == 1) {
            return false;
        }

        return hasNavBar;
    }

    //whether the real display is larger than the usable display area
    public static boolean hasNavigationBar(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // Below API 17 getRealMetrics is skipped, so the real size stays 0 and the comparison
        // below yields false.
        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealMetrics(realDisplayMetrics);
        }
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // A difference in either dimension counts, e.g. real height 2400 against usable height
        // 2256 gives true; the result is stored for getNavigationBarHeight.
        hasNavBar = ((realWidth - displayWidth) > 0) || (realHeight - displayHeight) > 0;
        return hasNavBar;
    }

    public static int getExifRotation(MediaItem mediaItem) {
        int rotation = 0;
        ParcelFileDescriptor pfd = null;
        try {
            ExifInterface exifInterface = null;
            // Local items never get an ExifInterface here, so they always return rotation 0.
            if (!mediaItem.isLocal()) {
                pfd = MainApp.getContext().getApplicationContext().getContentResolver().openFileDescriptor(mediaItem.getContentUri(), "r");
                // The FileDescriptor constructor of ExifInterface needs API 24; on older releases
                // the descriptor is opened and closed without reading any tags.
                if (Build.VERSION.SDK_INT >= 24 && pfd != null) {
                    exifInterface = new ExifInterface(pfd.getFileDescriptor());
                }
            }
            if (exifInterface != null) {
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // A missing tag reads as ORIENTATION_UNDEFINED, which exifToDegrees maps to 0.
                rotation = exifToDegrees(orientation);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the descriptor on every path, including after an IOException; a failure to
            // close is ignored.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) { }
            }
        }
        return rotation;
    }
    /**
     * Only the three pure rotation values map to degrees; flipped or transposed orientations and
     * unknown values fall through to 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                return 90;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                return 180;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                return 270;
            }
            default:
                return 0;
        }
    }
}
