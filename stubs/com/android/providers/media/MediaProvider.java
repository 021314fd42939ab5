/*
 * Stand-in for the device's media provider (the "media" authority, MediaStore.AUTHORITY), which
 * Robolectric lacks. It serves external images, video and image thumbnails from SQLite:
 * content://media/external/images/media, .../video/media and .../images/thumbnails, each with
 * "/<id>" items, with the columns the app queries, selection, arguments, sort order, the "limit"
 * query parameter, count(*) projections, insert, update, delete, openFile on a row's _data, and
 * notifyChange after each write. Images and video share one id space, as on a device. The vendor
 * column camera_refocus is absent, so a query that names it throws, as on a device without it.
 * The thumbnails table starts empty: the cleaner reads a picture's own file when it has no
 * thumbnail. A test or the start registers and fills it:
 *   MediaProvider p = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
 *   p.scan(folder);
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.transsion.aigallery.filesys.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProvider extends ContentProvider {

    // UriMatcher codes: code / 2 picks images, video or thumbnails; an odd code is a "/<id>" item.
    private static final int IMAGES = 0, VIDEO = 2, THUMBNAILS = 4;
    private static final String FILES_TABLE = "files", THUMBNAILS_TABLE = "thumbnails";

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGES + 1);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
        matcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", VIDEO + 1);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/thumbnails", THUMBNAILS);
        matcher.addURI(MediaStore.AUTHORITY, "external/images/thumbnails/#", THUMBNAILS + 1);
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + FILES_TABLE + " (" + TextUtils.join(", ", new String[] {
                        FileColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
                        FileColumns.MEDIA_TYPE + " INTEGER",
                        FileColumns.DATA + " TEXT",
                        FileColumns.SIZE + " INTEGER",
                        FileColumns.DISPLAY_NAME + " TEXT",
                        FileColumns.TITLE + " TEXT",
                        FileColumns.MIME_TYPE + " TEXT",
                        FileColumns.DATE_ADDED + " INTEGER",
                        FileColumns.DATE_MODIFIED + " INTEGER",
                        FileColumns.DATE_TAKEN + " INTEGER",
                        FileColumns.ORIENTATION + " INTEGER",
                        MediaStore.Images.ImageColumns.LATITUDE + " DOUBLE",
                        MediaStore.Images.ImageColumns.LONGITUDE + " DOUBLE",
                        FileColumns.BUCKET_ID + " INTEGER",
                        FileColumns.BUCKET_DISPLAY_NAME + " TEXT",
                        FileColumns.WIDTH + " INTEGER",
                        FileColumns.HEIGHT + " INTEGER",
                        FileColumns.DURATION + " INTEGER",
                        FileColumns.RESOLUTION + " TEXT" }) + ")");
                db.execSQL("CREATE TABLE " + THUMBNAILS_TABLE + " (" + TextUtils.join(", ", new String[] {
                        Thumbnails._ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
                        Thumbnails.DATA + " TEXT",
                        Thumbnails.IMAGE_ID + " INTEGER",
                        Thumbnails.KIND + " INTEGER",
                        Thumbnails.WIDTH + " INTEGER",
                        Thumbnails.HEIGHT + " INTEGER" }) + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String table(int code) {
        return code / 2 == THUMBNAILS / 2 ? THUMBNAILS_TABLE : FILES_TABLE;
    }

    /**
     * Narrows the caller's selection to the rows the URI names: its media type and, for an item,
     * its id. The values go in front of the caller's arguments.
     */
    private static String where(Uri uri, int code, String selection, String[] selectionArgs, List<String> args) {
        List<String> terms = new ArrayList<>();
        if (code / 2 != THUMBNAILS / 2) {
            terms.add(FileColumns.MEDIA_TYPE + " = ?");
            args.add(String.valueOf(mediaType(code)));
        }
        if (code % 2 == 1) {
            terms.add(FileColumns._ID + " = ?");
            args.add(uri.getLastPathSegment());
        }
        if (!TextUtils.isEmpty(selection)) {
            terms.add("(" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return terms.isEmpty() ? null : TextUtils.join(" AND ", terms);
    }

    private static int mediaType(int code) {
        return code / 2 == VIDEO / 2 ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_IMAGE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        String where = where(uri, code, selection, selectionArgs, args);
        Cursor c = helper.getReadableDatabase().query(table(code), projection, where,
                args.toArray(new String[0]), null, null, sortOrder, uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        if (code % 2 == 0 || code == THUMBNAILS + 1) {
            return null;
        }
        try (Cursor c = query(uri, new String[] { FileColumns.MIME_TYPE }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Adds a row. As on a device, the bucket of a media row comes from the parent folder of its
     * _data, whatever the caller passed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code % 2 == 1) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        String path = values.getAsString(FileColumns.DATA);
        if (code != THUMBNAILS) {
            row.put(FileColumns.MEDIA_TYPE, mediaType(code));
            if (path != null) {
                String folder = PathUtils.getParentPath(path);
                row.put(FileColumns.BUCKET_ID, PathUtils.caseInsensitiveHash(folder));
                row.put(FileColumns.BUCKET_DISPLAY_NAME, PathUtils.getFileName(folder));
            }
        }
        long id = helper.getWritableDatabase().insert(table(code), null, row);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        int count = helper.getWritableDatabase().update(table(code), values,
                where(uri, code, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        int count = helper.getWritableDatabase().delete(table(code),
                where(uri, code, selection, selectionArgs, args), args.toArray(new String[0]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Opens the file named by the row's _data column.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    /**
     * Adds every picture and video file under the folder, at any depth, that has no row yet.
     * Returns how many rows were added.
     */
    public int scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        int added = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                added += scan(file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            String path = file.getAbsolutePath();
            if (mimeType == null || !(mimeType.startsWith("image/") || mimeType.startsWith("video/"))
                    || DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), FILES_TABLE,
                            FileColumns.DATA + " = ?", new String[] { path }) > 0) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(FileColumns.DATA, path);
            values.put(FileColumns.SIZE, file.length());
            values.put(FileColumns.DISPLAY_NAME, name);
            values.put(FileColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
            values.put(FileColumns.MIME_TYPE, mimeType);
            values.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
            values.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(FileColumns.DATE_TAKEN, file.lastModified());
            if (mimeType.startsWith("video/")) {
                readVideo(path, values);
                insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                readImage(path, values);
                insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            added++;
        }
        return added;
    }

    /**
     * Width and height from the decoded bounds; orientation, date taken and GPS from EXIF where
     * the file has them.
     */
    private static void readImage(String path, ContentValues values) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        values.put(FileColumns.WIDTH, Math.max(options.outWidth, 0));
        values.put(FileColumns.HEIGHT, Math.max(options.outHeight, 0));
        try {
            ExifInterface exif = new ExifInterface(path);
            values.put(FileColumns.ORIENTATION, exif.getRotationDegrees());
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken != null) {
                values.put(FileColumns.DATE_TAKEN,
                        new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken).getTime());
            }
            double[] latLong = exif.getLatLong();
            if (latLong != null) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, latLong[0]);
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, latLong[1]);
            }
        } catch (IOException | ParseException e) {
            // no readable EXIF: the file's own values stand
        }
    }

    /**
     * Width, height and duration as the platform's retriever reports them, 0 where it has none.
     */
    private static void readVideo(String path, ContentValues values) {
        int width = 0, height = 0;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            values.put(FileColumns.DURATION,
                    parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (IOException | RuntimeException e) {
            // unreadable video: no size or duration
        }
        values.put(FileColumns.WIDTH, width);
        values.put(FileColumns.HEIGHT, height);
        if (width > 0 && height > 0) {
            values.put(FileColumns.RESOLUTION, width + "x" + height);
        }
    }

    private static int parseInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }
}
