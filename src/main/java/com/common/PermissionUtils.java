/*
 * Holds the two storage permissions the editor asks for and checks them through a helper. It also
 * keeps one process-wide flag that callers set to mark a request as pending.
 */
package com.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.transsion.aigallery.utils.PermissionHelper;

/** The editor's storage permission check and the flag of a pending request. */
public class PermissionUtils {
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static boolean permissionRequested;

    public static boolean hasPermissions(Context context) {
        return PermissionHelper.hasPermission(context, PERMISSIONS);
    }

    /**
     * Only the result codes are read. An empty array counts as not granted, and a single denied
     * entry makes the whole result false.
     */
    public static boolean allGranted(String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void setPermissionRequested(boolean requested) {
        permissionRequested = requested;
    }
}
