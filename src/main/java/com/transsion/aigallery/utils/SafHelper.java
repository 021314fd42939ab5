/*
 * Maps java.io.File paths onto Storage Access Framework DocumentFile objects so files on removable
 * storage can be deleted, renamed and created through granted tree URIs. The shared static
 * secondaryRootUris maps a volume tag, the first path segment under /storage/, to its tree URI.
 * cacheSecondaryRoots fills it from persisted grants, and PermissionHelper.handleActivityResult
 * adds new ones. getDocumentFile resolves existing files by tag, while getDocumentFileForPath
 * finds the volume root from the app's external files directories and walks the tree, creating
 * missing segments. Paths on primary storage fall back to file-backed DocumentFile objects.
 */
package com.transsion.aigallery.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.documentfile.provider.DocumentFile;

import com.transsion.aigallery.filesys.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SafHelper {

    /**
     * Tags are only added or overwritten, never removed.
     */
    public static ArrayMap<String, Uri> secondaryRootUris = new ArrayMap<>();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static DocumentFile getDocumentFile(Context context, final File file) {
        DocumentFile file1 = null;
        // A null or missing file gives null without touching the cache.
        if (file != null && file.exists()) {
            Log.d("AiGallery/SAFHelper", "<getDocumentFile> file = " + file + " file.exists = " + file.exists());
            String absolutePath = file.getAbsolutePath();
            Log.d("AiGallery/SAFHelper", "<getDocumentFile> absolutePath = +" + absolutePath);
            if (isSecondaryStoragePath(absolutePath)) {
                String tag = extractRootTag(absolutePath);
                // For "/storage/ABCD/DCIM/a.jpg" the tag is "ABCD" and substring is
                // "ABCD/DCIM/a.jpg".
                String substring = absolutePath.substring(absolutePath.indexOf(tag));
                Uri treeUri = secondaryRootUris.get(tag);
                // A miss reloads tags from persisted grants once; if the tag is still absent, the
                // result stays null.
                if (treeUri == null) {
                    cacheSecondaryRoots(context);
                    treeUri = secondaryRootUris.get(tag);
                }
                Log.d("AiGallery/SAFHelper", "<getDocumentFile> mSecondaryRoots.size = " + secondaryRootUris.size());
                Log.d("AiGallery/SAFHelper", "<getDocumentFile> rootUri = " + treeUri);
                if (treeUri != null){
                    if (substring.contains("/")) {
                        // The document id is the tag, a colon and the path below the volume, e.g.
                        // "ABCD:DCIM/a.jpg"; the volume root itself becomes "ABCD:".
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, tag + ":" + substring.substring(tag.length() + 1));
                        file1 = DocumentFile.fromTreeUri(context, documentUri);
                    } else {
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, tag + ":");
                        file1 = DocumentFile.fromTreeUri(context, documentUri);
                    }
                }
            } else {
                // Paths that are not secondary get a file-backed DocumentFile that works through
                // java.io.File.
                file1 = DocumentFile.fromFile(file);
                Log.d("AiGallery/SAFHelper", "<getDocumentFile> documentFile = " + file1);
            }
            return file1;
        } else {
            return null;
        }
    }

    public static boolean deleteFile(Context context, File file) {
        DocumentFile documentFile = SafHelper.getDocumentFile(context, file);
        if (documentFile != null && documentFile.exists()) {
            // False when no document can be resolved or it no longer exists.
            return documentFile.delete();
        }
        return false;
    }

    public static boolean renameFile(Context context, File file, String name) {
        DocumentFile documentFile = SafHelper.getDocumentFile(context, file);
        // Renaming also requires the document to report write access.
        if (documentFile != null && documentFile.exists() && documentFile.canWrite()) {
            return documentFile.renameTo(name);
        }
        return false;
    }

    public static boolean createEntry(Context context, File file, String mimeType, boolean isDirectory) {
        // The parent directory must already exist on disk; the new entry is created inside its
        // document, and the result is true only if the provider returned one.
        File dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            DocumentFile parent = getDocumentFile(context, dir);
            if (parent != null) {
                String fileName = file.getName();
                if (isDirectory) {
                    return parent.createDirectory(fileName) != null;
                } else {
                    return parent.createFile(mimeType, fileName) != null;
                }
            }
        }
        return false;
    }

    public static DocumentFile getDocumentFileForPath(Context context, final File file, boolean isDirectory) {
        String mStorageRoot = getStorageRootFor(context, file);
        // Files that are not under any removable volume root are handled as plain files.
        if (mStorageRoot == null) {
            return DocumentFile.fromFile(file);
        }

        String relativePath;
        try {
            String fullPath = file.getCanonicalPath();
            // Example: root "/storage/ABCD" and file "/storage/ABCD/DCIM/x.jpg" give "DCIM/x.jpg";
            // a path equal to the root gives "/", which splits into no segments, so the tree root
            // itself is returned.
            relativePath = fullPath.length() > mStorageRoot.length() ? fullPath.substring(mStorageRoot.length() + 1) : "/";
        } catch (IOException e) {
            return null;
        }

        String rootTag = extractRootTag(file.getAbsolutePath());
        Uri treeUri = secondaryRootUris.get(rootTag);
        // Null when the volume has no cached tree URI; this method does not refresh the cache.
        if (treeUri == null) {
            return null;
        }
        DocumentFile currentFile = DocumentFile.fromTreeUri(context, treeUri);
        if (currentFile == null) {
            return null;
        }
        String[] relativePaths = relativePath.split("\\/");

        // Walk down the tree, creating missing segments; only the last one may be a file.
        for (int i = 0; i < relativePaths.length; i++) {
            String segment = relativePaths[i];
            DocumentFile nextFile = currentFile.findFile(segment);
            if (nextFile == null) {
                // Intermediate segments are always created as directories; the last one is a
                // directory only when isDirectory is set, and otherwise a file with MIME type
                // "image".
                if (i < relativePaths.length - 1 || isDirectory) {
                    nextFile = currentFile.createDirectory(segment);
                } else {
                    nextFile = currentFile.createFile("image", segment);
                }
            }
            currentFile = nextFile;
        }

        return currentFile;
    }

    public static String getStorageRootFor(Context context, final File file) {
        String mStorageRoot = null;
        String[] volumes = getExternalStorageRoots(context);

        try {
            for (int i = 0; i < volumes.length; i++) {
                // The first root that is a string prefix of the canonical path wins; null means no
                // match or a failure to resolve the path.
                if (file.getCanonicalPath().startsWith(volumes[i])) {
                    mStorageRoot = volumes[i];
                    break;
                }
            }
        } catch (IOException e) {
            return mStorageRoot;
        }

        return mStorageRoot;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String[] getExternalStorageRoots(Context context) {
        List<String> roots = new ArrayList<>();
        // One directory per volume; an entry can be null when a volume is unavailable.
        File[] dirs = context.getExternalFilesDirs("external");

        for (File file : dirs) {
            // The primary volume's directory is skipped, so only secondary volumes are returned.
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                // Cuts at the last "/Android/data", e.g.
                // "/storage/ABCD/Android/data/pkg/files/external" becomes "/storage/ABCD"; the
                // canonical form is used when it can be resolved.
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException ignored) {
                    }
                    roots.add(path);
                }
            }
        }

        return roots.toArray(new String[roots.size()]);
    }

    public static DocumentFile createDocumentFile(Context context, String path, String mimeType) {
        final File f = new File(path);
        final File parentFile = f.getParentFile();

        DocumentFile df = null;
        if (parentFile != null && parentFile.exists()) {
            // The parent is resolved as a directory, so missing folders on the volume are created
            // first; the file then gets an empty MIME type and the name PathUtils.getFileName
            // returns.
            DocumentFile parent = getDocumentFileForPath(context, parentFile, true);
            if (parent != null) {
                final String filePath = PathUtils.getFileName(f.getAbsolutePath());
                df = parent.createFile("", filePath);
            }
        }
        return df;

    }

    @TargetApi(21)
    public static String getDocumentIdFromUri(Uri uri) {
        // Tree URIs, such as the one from the volume access screen, carry their id in the tree
        // part; other document URIs use the document id.
        if (isTreeUriCompat(uri)) {
            return DocumentsContract.getTreeDocumentId(uri);
        }
        return DocumentsContract.getDocumentId(uri);
    }

    private static boolean isTreeUriCompat(Uri uri) {
        // Before API 24 the URI path is checked for a leading "tree" segment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // API 24
            return DocumentsContract.isTreeUri(uri);
        }
        final List<String> paths = uri.getPathSegments();
        // Here the first path segment must be "tree" and the id must follow it.
        return paths.size() >= 2 && "tree".equals(paths.get(0));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void cacheSecondaryRoots(final Context context) {
        // The class lock serialises concurrent refreshes of the tag map.
        synchronized (SafHelper.class) {
            Log.d("AiGallery/SAFHelper", "<enforceRootsCache> start");
            List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission permission : permissions) {
                String documentId = SafHelper.getDocumentIdFromUri(permission.getUri());
                // Same tag rule as PermissionHelper.handleActivityResult: the text before the
                // first colon after index 0.
                String tag = documentId.substring(0, documentId.indexOf(':', 1));
                Uri treeUri = permission.getUri();
                secondaryRootUris.put(tag, treeUri);
                Log.d("AiGallery/SAFHelper", "<enforceRootsCache> tag = " + tag + " treeUri = " + treeUri);
            }
        }
    }

    private static String extractRootTag(final String absolutePath) {
        // Every "/storage/" occurrence is removed, and the first remaining segment is the tag,
        // e.g. "/storage/ABCD/DCIM" gives "ABCD".
        String rootPath = absolutePath.replace("/storage/", "");
        int idx = rootPath.indexOf("/");
        if (idx == -1) {
            return rootPath;
        }
        return rootPath.substring(0, idx);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isSecondaryStoragePath(String absolutePath) {
        // A path that does not exist never counts as secondary storage.
        File file = new File(absolutePath);
        // Primary storage is where the platform puts it, which is not always /storage/emulated/.
        return absolutePath.startsWith("/storage/")
                && !absolutePath.startsWith("/storage/emulated/")
                && !absolutePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                && file.exists();
    }

}
