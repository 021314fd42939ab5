/*
 * Wraps Android runtime permission checks and requests, and turns their results into calls on the
 * PermissionCallbacks interface. requestPermissions either reports an existing grant at once
 * through notifyPermissionsGranted, or asks the system. The caller then forwards the system's
 * answer to dispatchPermissionResult. A second flow covers removable storage:
 * requestStorageVolumeAccess launches the volume access screen under request code 513.
 * handleActivityResult, fed from the activity's result callback, then persists the returned tree
 * URI and records it in SafHelper.secondaryRootUris.
 */
package com.transsion.aigallery.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final String LOG_TAG = "PermissionHelper";

    /**
     * The granted and denied callbacks come from dispatchPermissionResult, and the storage-access
     * pair from handleActivityResult.
     */
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, @NonNull List<String> perms);

        void onStorageAccessGranted(int requestCode, Intent intent);

        void onPermissionsDenied(int requestCode, @NonNull List<String> perms);

        void onStorageAccessDenied(int requestCode);
    }

    /**
     * Returns true at the first denied permission for which no rationale should be shown, which
     * after a denial means the user chose not to be asked again; an empty list gives false.
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> deniedPermissions) {
        for (String deniedPermission : deniedPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermission)) {
                if (AppConfig.isDebug()) {
                    Log.d(LOG_TAG, "<somePermissionPermanentlyDenied> ");
                }
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermission(Context context, String... perms) {
        // Below API 23 permissions are granted at install time, so every permission counts as
        // held.
        if(Build.VERSION.SDK_INT < 23) {
            if (AppConfig.isDebug()) {
                Log.d(LOG_TAG, "<hasPermission> have permission in low Buil.version");
            }
            return true;
        } else if(context == null) {
            Log.e(LOG_TAG, "<hasPermission>: context is null");
            return false;
        } else {
            String[] permArray = perms;
            int count = perms.length;

            for(int i = 0; i < count; ++i) {
                String perm = permArray[i];
                // 0 is PackageManager.PERMISSION_GRANTED; the first missing permission ends the
                // check, and an empty perms array passes.
                if(ContextCompat.checkSelfPermission(context, perm) != 0) {
                    if (AppConfig.isDebug()) {
                        Log.d(LOG_TAG, "<hasPermission> have NOT permission: " + perm);
                    }
                    return false;
                }
            }

            if (AppConfig.isDebug()) {
                Log.d(LOG_TAG, "<hasPermission> have all permission: " + joinPermissions(perms));
            }
            return true;
        }
    }

    public static boolean needsStorageAccessGrant(Context context, List<String> perms){
        // The removable-volume grant is needed only on API 24 and later, and only when read and
        // write external storage are both requested.
        if (Build.VERSION.SDK_INT >= 24 && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE) && perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!hasPersistedUriPermission(context)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPersistedUriPermission(Context context) {
        // Any persisted URI grant counts, not one for a specific volume; when one exists, the
        // SafHelper tag cache is refreshed as a side effect.
        boolean hasAccess = !context.getContentResolver().getPersistedUriPermissions().isEmpty();
        if (hasAccess){
            SafHelper.cacheSecondaryRoots(context);
        }
        return hasAccess;
    }

    public static boolean requestStorageVolumeAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= 24) {
            android.os.storage.StorageManager sm = (android.os.storage.StorageManager) activity.getSystemService(android.content.Context.STORAGE_SERVICE);
            if (sm != null){
                List<android.os.storage.StorageVolume> volumes = sm.getStorageVolumes();
                for (android.os.storage.StorageVolume volume : volumes){
                    // Only physical removable volumes are considered; the first whose access
                    // screen starts wins, and if no activity handles its intent the next volume is
                    // tried.
                    if (!volume.isEmulated() && volume.isRemovable()){
                        // A null directory asks for access to the whole volume.
                        Intent accessVolumeIntent = volume.createAccessIntent(null);
                        try {
                            // 513 must match the request code checked in handleActivityResult.
                            activity.startActivityForResult(accessVolumeIntent, 513);
                            return true;
                        } catch (android.content.ActivityNotFoundException ex) {
                            Log.e(LOG_TAG,"ActivityNotFoundException", ex);
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean requestPermissions(Activity activity, int requestCode, String... perms) {
        String permsStr = joinPermissions(perms);
        // When every permission is held, the callbacks fire synchronously on the activity and true
        // is returned; otherwise the answer arrives later through the activity's permission result
        // callback.
        if(hasPermission(activity, perms)) {
            if (AppConfig.isDebug()) {
                Log.d(LOG_TAG, "<requestPermissions> notify already has permission: " + permsStr + ", requestCode=" + requestCode);
            }
            notifyPermissionsGranted(activity, requestCode, perms);
            return true;
        } else {
            if (AppConfig.isDebug()) {
                Log.d(LOG_TAG, "<requestPermissions> request permission: " + permsStr + ", requestCode=" + requestCode);
            }
            ActivityCompat.requestPermissions(activity, perms, requestCode);
            return false;
        }
    }

    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();

        // grantResults must be at least as long as permissions; a result of 0 means granted.
        for(int i = 0; i < permissions.length; ++i) {
            String perm = permissions[i];
            if(grantResults[i] == 0) {
                granted.add(perm);
                if (AppConfig.isDebug()) {
                    Log.d(LOG_TAG, "<onRequestPermissionsResult> granted permission: " + perm + ", requestCode=" + requestCode);
                }
            } else {
                denied.add(perm);
                if (AppConfig.isDebug()) {
                    Log.d(LOG_TAG, "<onRequestPermissionsResult> denied permission: " + perm + ", requestCode=" + requestCode);
                }
            }
        }

        Object[] receiverArray = receivers;
        int count = receivers.length;

        for(int j = 0; j < count; ++j) {
            Object object = receiverArray[j];
            // onPermissionsGranted fires only when every permission was granted, and
            // onPermissionsDenied receives only the denied ones, so a mixed result reports the
            // denial alone. An empty result calls neither. Receivers that do not implement
            // PermissionCallbacks are skipped.
            if(!granted.isEmpty() && denied.isEmpty() && object instanceof PermissionCallbacks) {
                ((PermissionCallbacks)object).onPermissionsGranted(requestCode, granted);
            }

            if(!denied.isEmpty() && object instanceof PermissionCallbacks) {
                ((PermissionCallbacks)object).onPermissionsDenied(requestCode, denied);
            }
        }

    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        if (AppConfig.isDebug()) {
            Log.d(LOG_TAG, "<onActivityResult> requestCode=" + requestCode + ", resultCode=" + resultCode);
        }
        boolean isGranted = false;
        // Any other request code is ignored, with no callback.
        if (requestCode == 513) {
            if (resultCode == Activity.RESULT_OK) {
                // A cancelled result, or one without a URI, leaves isGranted false, so the
                // activity gets onStorageAccessDenied.
                if (data != null && data.getData() != null) {
                    isGranted = true;
                    Uri treeUri = data.getData();
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Persisting the grant keeps access across restarts and lets
                    // getPersistedUriPermissions list it later for SafHelper.cacheSecondaryRoots.
                    activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    String documentId = SafHelper.getDocumentIdFromUri(treeUri);
                    // The tag is the document id up to the first colon after index 0, e.g.
                    // "vol1:DCIM" gives "vol1"; an id without such a colon makes substring throw.
                    String tag = documentId.substring(0, documentId.indexOf(':', 1));
                    Log.d(LOG_TAG,"<onActivityResult>: uri = " + treeUri + " tag = " + tag);
                    SafHelper.secondaryRootUris.put(tag, treeUri);
                }
            }
            // Only the activity itself is notified, and only when it implements
            // PermissionCallbacks.
            if (activity instanceof PermissionCallbacks) {
                if (isGranted)
                    ((PermissionCallbacks) activity).onStorageAccessGranted(requestCode, data);
                else
                    ((PermissionCallbacks) activity).onStorageAccessDenied(requestCode);
            }
        }
    }

    /**
     * Lets an existing grant reach the same callbacks as a system answer by building an
     * all-granted result for the single receiver.
     */
    public static void notifyPermissionsGranted(Object object, int requestCode, String[] permissions) {
        int[] grantResults = new int[permissions.length];

        for(int i = 0; i < permissions.length; ++i) {
            grantResults[i] = 0;
        }

        dispatchPermissionResult(requestCode, permissions, grantResults, object);
    }

    private static String joinPermissions(String... permissions) {
        String permsStr = "";
        String[] permArray = permissions;
        int count = permissions.length;

        // Each name is followed by a space, so the result has a trailing space, and an empty input
        // gives an empty string.
        for(int i = 0; i < count; ++i) {
            String perm = permArray[i];
            permsStr = permsStr + perm + " ";
        }

        return permsStr;
    }

}
