package com.transsion.util;

import android.os.Environment;

import java.io.File;

/** Where the editor saves a picture that has no folder of its own. */
public class ImagePathUtils {
    public static String newImagePath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }
}
