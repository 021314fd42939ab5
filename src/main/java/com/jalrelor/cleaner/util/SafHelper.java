/*
 * Resolves a File to a DocumentFile for access or deletion. A path that needs Storage Access
 * Framework access is mapped to a document uri under a persisted tree grant, found by the storage
 * root tag in the path; any other existing file is wrapped directly. Tree uris are cached per tag
 * in rootUris and reloaded from the content resolver's persisted permissions on a cache miss.
 * deleteFile runs deletion through this resolution.
 */
package com.jalrelor.cleaner.util;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;

public class SafHelper {

    /**
     * Keyed by root tag, the path segment after "/storage/", such as "1A2B-3C4D"; filled only by
     * enforceRootsCache.
     */
    public static ArrayMap<String, Uri> rootUris = new ArrayMap<>();

    /**
     * Returns a DocumentFile for the file, built from the persisted SAF tree uri
     * of its storage root when the path cannot be written directly.
     */
    public static DocumentFile getDocumentFile(Context context, File file) {
        DocumentFile srcDocumentFile = null;
        // A null or missing file yields null.
        if (file != null && file.exists()) {
            Log.d("SAFHelper", "<getDocumentFile> file = " + file + " file.exists = " + file.exists());
            String fullPath = file.getAbsolutePath();
            Log.d("SAFHelper", "<getDocumentFile> absolutePath = +" + fullPath);
            if (needsSafAccess(fullPath)) {
                // check root
                String rootTag = getRootTag(fullPath);
                // document id regulation
                String relativePath = fullPath.substring(fullPath.indexOf(rootTag));
                Uri rootUri = rootUris.get(rootTag);
                // On a miss the cache is reloaded once; if the tag is still absent, null is
                // returned.
                if (rootUri == null) {
                    // must have root uri
                    enforceRootsCache(context);
                }
                rootUri = rootUris.get(rootTag);
                Log.d("SAFHelper", "<getDocumentFile> mSecondaryRoots.size = " + rootUris.size());
                Log.d("SAFHelper", "<getDocumentFile> rootUri = " + rootUri);
                if (rootUri != null) {
                    // Example: "/storage/1A2B-3C4D/DCIM/a.jpg" gives relative path
                    // "1A2B-3C4D/DCIM/a.jpg" and document id "1A2B-3C4D:DCIM/a.jpg"; the bare root
                    // gives "1A2B-3C4D:".
                    String docId = relativePath.contains("/") ? (rootTag + ":" + relativePath.substring(rootTag.length() + 1)) : (rootTag + ":");
                    // The document uri is built under the tree uri, so access goes through that
                    // tree grant.
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId);
                    srcDocumentFile = DocumentFile.fromSingleUri(context, docUri);
                }
            } else {
                srcDocumentFile = DocumentFile.fromFile(file);
                Log.d("SAFHelper", "<getDocumentFile> documentFile = " + srcDocumentFile);
            }
        }
        return srcDocumentFile;
    }

    public static String getDocumentId(Uri uri) {
        if (isTreeUri(uri)) {
            return DocumentsContract.getTreeDocumentId(uri);
        }
        return DocumentsContract.getDocumentId(uri);
    }

    /**
     * support file path that starts with "/storage/",
     * without string "/storage/" return string before first "/".
     */
    public static String getRootTag(String filePath) {
        // Example: "/storage/1A2B-3C4D/DCIM" becomes "1A2B-3C4D/DCIM", and the tag is "1A2B-3C4D".
        String rootString = filePath.replace("/storage/", "");
        int firstPos = rootString.indexOf("/");
        if (firstPos == -1) {
            return rootString;
        }
        return rootString.substring(0, firstPos);
    }

    public static void enforceRootsCache(Context context) {
        synchronized (SafHelper.class) {
            Log.d("SAFHelper", "<enforceRootsCache> start");
            List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission per : uriPermissions) {
                String docId = getDocumentId(per.getUri());
                // The tag is the document id text before the first ':' found from index 1 on; e.g.
                // "1A2B-3C4D:" gives "1A2B-3C4D". An id without such a colon makes substring
                // throw.
                int firstPos = docId.indexOf(':', 1);
                String tag = docId.substring(0, firstPos);
                Uri treeUri = per.getUri();
                rootUris.put(tag, treeUri);
                Log.d("SAFHelper", "<enforceRootsCache> tag = " + tag + " treeUri = " + treeUri);
            }
        }
    }

    public static boolean deleteFile(Context context, File file) {
        DocumentFile documentFile = getDocumentFile(context, file);
        // False when no DocumentFile could be made or it no longer exists; otherwise the result of
        // DocumentFile.delete.
        if (documentFile != null && documentFile.exists()) {
            return documentFile.delete();
        }
        return false;
    }

    private static boolean isTreeUri(Uri uri) {
        // DocumentsContract.isTreeUri exists from API 24, so older devices treat every uri as a
        // plain document uri.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return DocumentsContract.isTreeUri(uri);
        } else {
            return false;
        }
    }

    //check need saf to access
    public static boolean needsSafAccess(String srcPath) {
        File file = new File(srcPath);
        // Example: "/storage/emulated/0/DCIM/a.jpg" returns false and is used directly; an
        // existing unwritable file on another volume returns true.
        return !srcPath.equals("/storage")
            && !srcPath.startsWith("/storage/" + "emulated" + "/")
            && file.exists()
            && !file.canWrite();
    }
}
