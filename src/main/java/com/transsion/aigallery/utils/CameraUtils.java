/*
 * Picks a camera package name by SDK level: API 28 or newer gets one name, older releases get the
 * other.
 */
package com.transsion.aigallery.utils;

import android.os.Build;

public class CameraUtils {
    //camera
    public static String getCameraPackage() {
        if (Build.VERSION.SDK_INT >= 28) {
            return "com.transsion.camera";
        }
        return "com.mediatek.camera";
    }
}
