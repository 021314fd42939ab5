package com.transsion.aigallery.main;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.transsion.aigallery.data.UserAlbumRcd;
import com.transsion.aigallery.filesys.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery's settings. Folder paths have the form of the media store's _data column, and a
 * bucket id is the case-insensitive hash of its folder path, as the media store makes it.
 */
public class AppConfig {
    private static boolean debug = false;

    public static boolean privacyAccepted = false;

    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri IMAGE_CONTENT_URI = imageUri;
    public static final Uri VIDEO_CONTENT_URI = videoUri;

    /** Parent folder of the user albums: each of its sub-folders is a user album (type 1). */
    public static String DEF_USER_ALBUM_PATH;
    public static String userAlbumPath;
    public static int cameraBucketId;
    public static int CAMERA_BUCKET_ID;
    /** Bucket of the Pictures tab and first bucket of a picker: the camera's. */
    public static int DEFAULT_BUCKET_ID;
    /** Reserved albums (type 0), always in the primary list. */
    public static List<UserAlbumRcd> RESERVED_SYSTEM_ALBUMS = new ArrayList<>();
    public static List<UserAlbumRcd> reservedAlbums = RESERVED_SYSTEM_ALBUMS;
    /** System albums shown in the primary list (type 2). */
    public static List<UserAlbumRcd> sysAdvanceAlbums = new ArrayList<>();
    /** Name, path and type of the known albums, for a bucket that has no rows yet. */
    public static List<UserAlbumRcd> userAlbums = new ArrayList<>();

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isLogEnabled() {
        return debug;
    }

    public static boolean isDebugLog() {
        return debug;
    }

    public static boolean isDebugMode() {
        return debug;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static boolean isFirebaseEnabled() {
        return privacyAccepted;
    }

    public static boolean isFlurryEnabled() {
        return privacyAccepted;
    }

    /** Storage may have changed while the gallery was away, so its paths are taken again. */
    public static void onGalleryStart() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        DEF_USER_ALBUM_PATH = root + "/" + Environment.DIRECTORY_PICTURES;
        userAlbumPath = DEF_USER_ALBUM_PATH;
        String cameraPath = root + "/" + Environment.DIRECTORY_DCIM + "/Camera";
        UserAlbumRcd camera = album(cameraPath, 0);
        cameraBucketId = PathUtils.caseInsensitiveHash(cameraPath);
        CAMERA_BUCKET_ID = cameraBucketId;
        DEFAULT_BUCKET_ID = cameraBucketId;
        RESERVED_SYSTEM_ALBUMS.clear();
        RESERVED_SYSTEM_ALBUMS.add(camera);
        RESERVED_SYSTEM_ALBUMS.add(album(DEF_USER_ALBUM_PATH + "/Screenshots", 0));
        sysAdvanceAlbums.clear();
        sysAdvanceAlbums.add(album(root + "/" + Environment.DIRECTORY_DOWNLOADS, 2));
        userAlbums.clear();
        userAlbums.addAll(RESERVED_SYSTEM_ALBUMS);
        userAlbums.addAll(sysAdvanceAlbums);
    }

    /** Storage permission is held from here on; the paths were computed by onGalleryStart. */
    public static void onGalleryReady() {
    }

    private static UserAlbumRcd album(String path, int type) {
        return new UserAlbumRcd(PathUtils.caseInsensitiveHash(path), PathUtils.getFileName(path), path, type);
    }
}
