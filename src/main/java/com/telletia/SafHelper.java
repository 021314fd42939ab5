/*
 * Decides how a file can be written: paths on removable volumes go through the storage access
 * framework with a tree URI granted per volume, and other paths go through plain files.
 * rootUriMap, shared by all callers, maps volume names to those grants. It is filled from
 * persisted permissions and from handleActivityResult after requestVolumeAccess asks for access.
 * getDocumentFile turns a File into the matching AbstractDocFile, and canWrite uses it to probe
 * writability.
 */
package com.telletia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.ArrayMap;
import android.util.Log;

import java.io.File;

public class SafHelper {

    /**
     * Keyed by volume name, the first path segment after /storage/; entries are added here but
     * never removed.
     */
    public static ArrayMap<String, Uri> rootUriMap = new ArrayMap<>();

    public static AbstractDocFile getDocumentFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        if (isRemovableStorage(context, path)) {
            String volume = getVolumeName(path);
            // Example: /storage/1A2B-3C4D/DCIM/a.jpg has volume 1A2B-3C4D and becomes
            // 1A2B-3C4D/DCIM/a.jpg, then the document id 1A2B-3C4D:DCIM/a.jpg; the volume root
            // alone becomes 1A2B-3C4D: with nothing after the colon.
            path = path.substring(path.indexOf(volume));
            Uri rootUri = rootUriMap.get(volume);
            if (rootUri != null) {
                if (path.contains("/")) {
                    path = volume + ":" + path.substring(volume.length() + 1);
                    return TreeDocFile.fromTreeUri(context, DocUriUtils.buildDocumentUri(rootUri, path));
                } else {
                    return TreeDocFile.fromTreeUri(context, DocUriUtils.buildDocumentUri(rootUri, volume + ":"));
                }
            }
        } else {
            // Non-removable storage skips the grant lookup; a removable volume without a stored
            // grant falls through to null.
            return AbstractDocFile.fromFile(file);
        }
        return null;
    }

    public static boolean canWrite(Context context, File file, boolean isDir) {
        File parent = file.getParentFile();
        if (parent == null || !parent.exists()) {
            return false;
        }
        AbstractDocFile dir = getDocumentFile(context, parent);
        if (dir == null) {
            return false;
        }
        String name = file.getName();
        // The check creates the named directory or image/jpeg file under the parent, so a true
        // result leaves that entry behind.
        if (isDir) {
            return dir.createDirectory(name) != null;
        } else {
            return dir.createFile("image/jpeg", name) != null;
        }
    }

    public static String getPath(Uri uri) {
        if (isDocumentTreeUri(uri)) {
            return DocUriUtils.getTreeDocumentPath(uri);
        } else {
            return DocUriUtils.getDocumentPath(uri);
        }
    }

    /**
     * 判断当前Document是否是Tree Uri
     */
    private static boolean isDocumentTreeUri(Uri uri) {
        return DocUriUtils.isTreeUri(uri);
    }

    /**
     * Check if there's any SD card, and we do not have access
     * to the file system, request access.
     */
    public static boolean requestAccess(Activity activity, String path) {
        boolean result = false;
        // True means access was asked for, because the path is on a removable volume without a
        // grant; the answer arrives later in handleActivityResult.
        if (isRemovableStorage(activity, path)) {
            String volume = getVolumeName(path);
            if (!hasAccess(activity, volume)) {
                File file = new File(path);
                requestVolumeAccess(activity, file);
                result = true;
            }
        }
        return result;
    }

    public static boolean hasAccess(Activity activity, String volume) {
        // Reloads the persisted grants on every call, so a grant taken in an earlier run is found.
        loadPersistedPermissions(activity);
        Uri uri = rootUriMap.get(volume);
        return uri != null;
    }

    /**
     * Helps find tree URI, which is for SAF.
     */
    public static void loadPersistedPermissions(Activity activity) {
        synchronized (SafHelper.class) {
            for (UriPermission persisted : activity.getContentResolver().getPersistedUriPermissions()) {
                String path = getPath(persisted.getUri());
                // The volume name is the text before the first colon after index 0, such as
                // 1A2B-3C4D from 1A2B-3C4D:DCIM; a path with no such colon makes substring throw.
                String volumeName = path.substring(0, path.indexOf(':', 1));
                Uri rootUri = persisted.getUri();
                rootUriMap.put(volumeName, rootUri);
            }
            return;
        }
    }

    public static String getVolumeName(String path) {
        // Every /storage/ occurrence is removed, then the text up to the first slash is kept:
        // /storage/1A2B-3C4D/DCIM gives 1A2B-3C4D, and a bare name is returned whole.
        path = path.replace("/storage/", "");
        int p = path.indexOf("/");
        if (p == -1) {
            return path;
        }
        return path.substring(0, p);
    }

    public static boolean isRemovableStorage(Context context, String path) {
        File file = new File(path);
        // Below API 24, and for /storage itself or emulated storage, the answer is false without
        // asking StorageManager.
        if (Build.VERSION.SDK_INT >= 24 && !path.equals("/storage") && !path.startsWith("/storage/emulated/")) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = storageManager.getStorageVolume(file);
            return volume != null && volume.isRemovable();
        }
        return false;
    }

    public static void requestVolumeAccess(Activity activity, File file) {
        int currentVersion = Build.VERSION.SDK_INT;
        if (currentVersion >= 24) {
            StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = storageManager.getStorageVolume(file);
            if (volume != null) {
                // A null directory asks for the whole volume; request code 4010 must match the one
                // handleActivityResult checks.
                Intent intent = volume.createAccessIntent(null);
                try {
                    activity.startActivityForResult(intent, 4010);
                } catch (ActivityNotFoundException e) {
                    Log.e("SAFHelper", " <takeCardUriPermission> ActivityNotFoundException", e);
                }
            }
        }
    }

    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent resultData) {
        // Returns false for any other request code, a cancelled result or missing data.
        if (requestCode == 4010 && resultCode == Activity.RESULT_OK && resultData != null && resultData.getData() != null) {
            Uri uri = resultData.getData();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // A persistable read and write grant survives restarts, and it is what
                // loadPersistedPermissions later reads back.
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                String path = getPath(uri);
                String volumeName = path.substring(0, path.indexOf(':', 1));
                rootUriMap.put(volumeName, uri);
                return true;
            }
        }
        return false;
    }

}
