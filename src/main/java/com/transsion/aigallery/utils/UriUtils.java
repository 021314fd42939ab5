package com.transsion.aigallery.utils;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.transsion.aigallery.main.MainApp;

import java.io.File;
import java.io.FileNotFoundException;

public class UriUtils {
    //uri file descriptor
    public static ParcelFileDescriptor openUriDescriptor(Uri uri) {
        // Returns null for null input or when both attempts fail; a returned descriptor belongs to
        // the caller, who must close it.
        if (uri == null) return null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = MainApp.getContext().getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            String path = getFilePathFromFileUri(uri);
            if (path == null) return null;
            try {
                pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (FileNotFoundException ignored) {
                ignored.printStackTrace();
            }
        }
        return pfd;
    }

    public static String getFilePathFromFileUri(Uri uri) {
        if (uri == null) return null;
        String path = uri.toString();
        String prefix = "file://";
        int prefixLen = prefix.length();
        if (path.length() > prefixLen && path.substring(0, prefixLen).equalsIgnoreCase(prefix)) {
            return path.substring(prefixLen);
        }
        return null;
    }

    public static String getRealPath(Uri uri) {
        if (uri == null) return null;
        // File URIs return their path directly, without checking that the file exists.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String path = uri.getPath();
        if (path != null && path.indexOf("/", 1) >= 0) {
            // Drops the first path segment, so "/external/storage/x.jpg" becomes "/storage/x.jpg".
            // A path with no "/" after the first character is skipped and falls through.
            String realPath = path.substring(path.indexOf("/", 1), path.length());
            File file = new File(realPath);
            if (file.exists()) return realPath;
        }
        // When no existing file is found, the whole URI string is returned, so callers may receive
        // a content URI instead of a path.
        return uri.toString();
    }
}
