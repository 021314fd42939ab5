/*
 * Reads, counts, inserts and deletes image and video rows in the external MediaStore tables, and
 * turns cursor rows into MediaItem and MediaAlbum objects. An instance holds one query setup. One
 * of the three init methods stores the resolver, table URI, selection and sort order;
 * getRecordCount and readRecordList then query with that setup; release drops it. The static
 * helpers take their own resolver and work on a single id or bucket, and queryItem and queryAlbum
 * try the image table before the video table. Image queries depend on static state that
 * detectSupportRefocus sets once, since imageProjection is assigned nowhere else, so that probe is
 * expected to run before any image read.
 */
package com.transsion.aigallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;

import java.util.ArrayList;
import java.util.Locale;

public class MediaDB {

    //record condition
    private ContentResolver resolver;
    private Uri contentUri;
    /**
     * On a fresh instance this stays null when only initWithASC has run, so the queries then have
     * no WHERE clause and match every row of the chosen table.
     */
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    /**
     * Chooses between VIDEO_PROJECTION with the video column layout and imageProjection with the
     * image layout in readRecordList.
     */
    private boolean isVideo;

    /**
     * A count(*) projection makes the provider return a single row with a single column holding
     * the number of rows that match the selection, which getRecordCount reads at column 0.
     */
    private static final String[] COUNT_PROJECTION = new String[] { "count(*)" };

    /**
     * For images
     */
    static final String[] IMAGE_PROJECTION_BASE = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
    };

    /**
     * Same sixteen columns in the same order as IMAGE_PROJECTION_BASE, plus camera_refocus at
     * position 16. detectSupportRefocus treats an exception from a query with this projection as a
     * sign that the column is absent.
     */
    static final String[] IMAGE_PROJECTION_REFOCUS = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            "camera_refocus"
    };
    /**
     * Stays null until detectSupportRefocus assigns one of the two image projections; every image
     * query in this class passes it.
     */
    private static String[] imageProjection;

    /**
     * For videos
     */
    static final String[] VIDEO_PROJECTION = new String[] {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.LATITUDE,
            MediaStore.Video.VideoColumns.LONGITUDE,
            MediaStore.Video.VideoColumns.DATE_TAKEN,
            MediaStore.Video.VideoColumns.DATE_ADDED,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.RESOLUTION
    };

    /**
     * For refocus
     */
    private static boolean refocusDetected = false;

    /**
     * True only after the probe query with IMAGE_PROJECTION_REFOCUS did not throw. It gates both
     * reading column 16 and writing camera_refocus on insert.
     */
    private static boolean supportsRefocus = false;

    //DB field index
    private static final int FIELD_IMG_INDEX_ID = 0;
    /**
     * These positions must match the order of the projection arrays, and both layouts share them.
     * Positions 0 to 9 and 11 to 13 mean the same in both. Position 10 is orientation for images
     * and duration for videos, position 14 is width for images and resolution for videos, and 15
     * and 16 exist only in the image projections. Reordering an array means updating these
     * constants.
     */
    private static final int FIELD_VID_INDEX_ID = 0;
    private static final int FIELD_INDEX_TITLE = 1;
    private static final int FIELD_INDEX_DISPLAY_NAME = 2;
    private static final int FIELD_INDEX_MIME_TYPE = 3;
    private static final int FIELD_INDEX_LATITUDE = 4;
    private static final int FIELD_INDEX_LONGITUDE = 5;
    private static final int FIELD_INDEX_DATE_TAKEN = 6;
    private static final int FIELD_INDEX_DATE_ADDED = 7;
    private static final int FIELD_INDEX_DATE_MODIFIED = 8;
    private static final int FIELD_IMG_INDEX_DATA = 9;
    private static final int FIELD_VID_INDEX_DATA = 9;
    private static final int FIELD_IMG_INDEX_ORIENTATION = 10;
    private static final int FIELD_VID_INDEX_DURATION = 10;
    private static final int FIELD_INDEX_BUCKET_ID = 11;
    private static final int FIELD_INDEX_BUCKET_NAME = 12;
    private static final int FIELD_INDEX_SIZE = 13;
    private static final int FIELD_IMG_INDEX_WIDTH = 14;
    private static final int FIELD_VID_INDEX_RESOLUTION = 14;
    private static final int FIELD_IMG_INDEX_HEIGHT = 15;
    private static final int FIELD_IMG_INDEX_REFOCUS = 16;

    /**
     * Init sort order and content uri for content resolver, covering all buckets.
     */
    void initWithASC(ContentResolver resolver, boolean isVideo) {
        this.resolver = resolver;
        this.isVideo = isVideo;

        // The sort order has no ASC or DESC keyword, so SQL sorts ascending: oldest modification
        // first, with ties broken by the lower _id.
        if (isVideo) {
            sortOrder = MediaStore.Video.VideoColumns.DATE_MODIFIED + " , "
                    + MediaStore.Video.VideoColumns._ID + " ";
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " , "
                    + MediaStore.Images.ImageColumns._ID + " ";
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", "<initWithASC> isVideo = " + isVideo + ", all buckets");
        }
    }

    /**
     * Init selection, selectionArgs and sort order for content resolver.
     */
    void initWithContainBucket(ContentResolver resolver, boolean isVideo, int bucketId) {
        this.resolver = resolver;
        this.isVideo = isVideo;
        // Raw column names matching both tables: newest modification first, with ties broken by
        // the higher _id so paging stays stable for rows with equal dates.
        final String orderClause = "date_modified DESC, _id DESC";

        if (isVideo) {
            // The bucket id is bound as an argument rather than pasted into the SQL. For example,
            // bucketId 123 gives the selection "bucket_id = ?" with args {"123"}.
            selection = MediaStore.Video.VideoColumns.BUCKET_ID + " = ?";
            selectionArgs = new String[] { String.valueOf(bucketId) };
            sortOrder = orderClause;
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
            selectionArgs = new String[] { String.valueOf(bucketId) };
            sortOrder = orderClause;
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", "<initWithContainBucket> isVideo = " + isVideo + ", bucketId=" + bucketId);
        }
    }

    /**
     * Init selection, selectionArgs and sort order for content resolver.
     */
    void initWithExceptBucket(ContentResolver resolver, boolean isVideo, int bucketId) {
        this.resolver = resolver;
        this.isVideo = isVideo;
        final String orderClause = "date_modified DESC, _id DESC";

        if (isVideo) {
            // The inverse of initWithContainBucket: it matches every row whose bucket differs from
            // bucketId, still newest first.
            selection = MediaStore.Video.VideoColumns.BUCKET_ID + " != ?";
            selectionArgs = new String[] { String.valueOf(bucketId) };
            sortOrder = orderClause;
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            selection = MediaStore.Images.ImageColumns.BUCKET_ID + " != ?";
            selectionArgs = new String[] { String.valueOf(bucketId) };
            sortOrder = orderClause;
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", "<initWithExceptBucket> isVideo = " + isVideo + ", bucketId=" + bucketId);
        }
    }

    /**
     * Finalize
     */
    void release() {

        // isVideo is not cleared. An init method has to run again before the next getRecordCount
        // or readRecordList, because both dereference resolver and contentUri.
        resolver = null;
        contentUri = null;
        selection =null;
        selectionArgs = null;
        sortOrder = null;
    }

    int getRecordCount() {

        Cursor c = null;
        // An exception from query() is only logged, which leaves c null, so the method returns 0
        // both for an empty result and for a failed query.
        try {
            c = resolver.query(contentUri,
                    COUNT_PROJECTION,
                    selection,
                    selectionArgs,
                    sortOrder);
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<getRecordCount>: [ERROR] query() Exception: " + ex);
            ex.printStackTrace();
        }

        if (c == null) {
            Log.e("AiGallery/MediaDB", "<getRecordCount> [ERROR] fail to query()");
            return 0;
        }

        int recordCnt = 0;
        try {
            //get record count
            PathUtils.checkArgument(c.moveToNext());
            recordCnt = c.getInt(0);
        } finally {
            c.close();
        }
        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", "<getRecordCount> recordCnt = " + recordCnt);
        }
        return recordCnt;
    }

    /**
     * Appends up to count rows, skipping the first start rows of the current setup, to itemList
     * without clearing it. Returns 0 on success, 4104 when the query produced no cursor, and 4099
     * when reading a row threw. Rows added before such an exception stay in the list.
     */
    int readRecordList(final int start, final int count, ArrayList<MediaItem> itemList) {

        long startTime = System.currentTimeMillis();

        // Paging is passed as a limit query parameter in offset,count form. For example, start 40
        // and count 20 give limit=40,20, which covers rows 41 to 60 of the sorted result.
        final Uri uri = contentUri.buildUpon()
                .appendQueryParameter("limit", start + "," + count)
                .build();

        Cursor c = null;
        try {
            // The projection follows isVideo so that the fixed FIELD_ indices line up with the
            // columns actually returned.
            c = isVideo ?
                    resolver.query(uri, VIDEO_PROJECTION, selection, selectionArgs, sortOrder) :
                    resolver.query(uri, imageProjection, selection, selectionArgs, sortOrder);
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<readRecordList>: [ERROR] query() Exception: " + ex);
            ex.printStackTrace();
        }

        if (c == null) {
            Log.e("AiGallery/MediaDB", "<readRecordList> [ERROR] fail to query()");
            return 4104;
        }

        // Splits the debug timing into time spent in query() and time spent walking the cursor.
        long midTime = System.currentTimeMillis();

        int result = 0;
        try {
            while (c.moveToNext()) {
                MediaItem mediaItem = null;

                //get item fields
                if(isVideo) {
                    final int fileId = c.getInt(FIELD_VID_INDEX_ID);
                    final String strTitle =  c.getString(FIELD_INDEX_TITLE);
                    final String strDisplayName =  c.getString(FIELD_INDEX_DISPLAY_NAME);
                    final String strMimeType =  c.getString(FIELD_INDEX_MIME_TYPE);
                    final double latitude =  c.getDouble(FIELD_INDEX_LATITUDE);
                    final double longitude =  c.getDouble(FIELD_INDEX_LONGITUDE);
                    final long dateTaken =  c.getLong(FIELD_INDEX_DATE_TAKEN);
                    final long dateAdded =  c.getLong(FIELD_INDEX_DATE_ADDED);
                    final long dateModified =  c.getLong(FIELD_INDEX_DATE_MODIFIED);
                    final String strFilePath =  c.getString(FIELD_VID_INDEX_DATA);
                    // The stored duration is divided by 1000 with integer division, so 90500
                    // becomes 90; the stored value is treated as milliseconds and the item keeps
                    // whole seconds.
                    final int duration =  c.getInt(FIELD_VID_INDEX_DURATION) / 1000;
                    final int bucketId =  c.getInt(FIELD_INDEX_BUCKET_ID);
                    final String strBucketName =  c.getString(FIELD_INDEX_BUCKET_NAME);
                    final long size =  c.getLong(FIELD_INDEX_SIZE);
                    // The resolution is split at the first 'x'. "1920x1080" gives width 1920 and
                    // height 1080. A null value or one without 'x' leaves both at 0.
                    final String resolution = c.getString(FIELD_VID_INDEX_RESOLUTION);
                    int width = 0;
                    int height = 0;
                    if (resolution != null) {
                        final int sep = resolution.indexOf('x');
                        if (sep != -1) {
                            try {
                                width = Integer.parseInt(resolution.substring(0, sep));
                                height = Integer.parseInt(resolution.substring(sep + 1));
                            } catch (Throwable th) {
                                Log.w("AiGallery/MediaDB", th);
                                width = 0;
                                height = 0;
                            }
                        }
                    }
                    // Videos never carry refocus. This 0 goes into the constructor slot that the
                    // image branch fills with orientation.
                    final int refocus = 0;

                    final MainApp thiz = MainApp.getInstance();
                    thiz.getMd5(strFilePath);
                    // The dates are passed as taken, modified, added, which differs from the order
                    // in which the columns were read above.
                    mediaItem = new MediaItem(fileId,
                            strTitle,
                            strDisplayName,
                            strMimeType,
                            latitude,
                            longitude,
                            dateTaken,
                            dateModified,
                            dateAdded,
                            strFilePath,
                            bucketId,
                            strBucketName,
                            size,
                            width,
                            height,
                            refocus,
                            duration,
                            false);

                } else {
                    final int fileId = c.getInt(FIELD_IMG_INDEX_ID);
                    final String strTitle =  c.getString(FIELD_INDEX_TITLE);
                    final String strDisplayName =  c.getString(FIELD_INDEX_DISPLAY_NAME);
                    final String strMimeType =  c.getString(FIELD_INDEX_MIME_TYPE);
                    final double latitude =  c.getDouble(FIELD_INDEX_LATITUDE);
                    final double longitude =  c.getDouble(FIELD_INDEX_LONGITUDE);
                    final long dateTaken =  c.getLong(FIELD_INDEX_DATE_TAKEN);
                    final long dateAdded =  c.getLong(FIELD_INDEX_DATE_ADDED);
                    final long dateModified =  c.getLong(FIELD_INDEX_DATE_MODIFIED);
                    final String strFilePath =  c.getString(FIELD_IMG_INDEX_DATA);
                    final int bucketId =  c.getInt(FIELD_INDEX_BUCKET_ID);
                    final String strBucketName =  c.getString(FIELD_INDEX_BUCKET_NAME);
                    final int orientation = c.getInt(FIELD_IMG_INDEX_ORIENTATION);
                    final long size =  c.getLong(FIELD_INDEX_SIZE);
                    final int width = c.getInt(FIELD_IMG_INDEX_WIDTH);
                    final int height = c.getInt(FIELD_IMG_INDEX_HEIGHT);
                    // Column 16 is read only when the refocus projection is in use; with the base
                    // projection that index does not exist in the cursor.
                    final int refocus = (supportsRefocus) ? (c.getInt(FIELD_IMG_INDEX_REFOCUS)) : 0;

                    final MainApp thiz = MainApp.getInstance();
                    thiz.getMd5(strFilePath);
                    // Images pass 0 for duration, and any nonzero refocus value becomes true in
                    // the final flag.
                    mediaItem = new MediaItem(fileId,
                            strTitle,
                            strDisplayName,
                            strMimeType,
                            latitude,
                            longitude,
                            dateTaken,
                            dateModified,
                            dateAdded,
                            strFilePath,
                            bucketId,
                            strBucketName,
                            size,
                            width,
                            height,
                            orientation,
                            0,
                            refocus != 0);
                }

                // Each item is appended as soon as it is built, so a later exception leaves a
                // partial page in itemList.
                itemList.add(mediaItem);
            }
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<readRecordList>: [ERROR] Exception: " + ex);
            ex.printStackTrace();
            // A row-level failure overrides the success code. The cursor is still closed in
            // finally, and the debug log below still runs.
            result = 4099;
        } finally {
            c.close();
        }

        long endTime = System.currentTimeMillis();
        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB",
                    String.format(Locale.getDefault(),
                            "<readRecordList> (%d, %d), readed=%d, time=(%dms, %dms)",
                            start, count, itemList.size(),
                            midTime-startTime, endTime-midTime));
        }

        return result;

    }

    /**
     * Deletes the image row whose _id equals fileId. Returns false only when delete() throws; a
     * delete that matched no row still returns true. The row count is used only for the debug log.
     */
    public static boolean deleteImageItem(ContentResolver resolver, int fileId){
        boolean result = true;
        int deleteRecordCnt;
        try {
            String selection = MediaStore.Images.Media._ID + " =?";
            String [] selectionArgs = new String[]{ String.valueOf(fileId)};
            deleteRecordCnt = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    selection, selectionArgs);
        } catch (Exception e) {
            Log.e("AiGallery/MediaDB", " <deleteImageItem> exception ", e);
            result = false;
            deleteRecordCnt = 0;
        }
        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", " <deleteImageItem> delete from img DB, deleteRows=" + deleteRecordCnt);
        }
        return result;
    }

    //return fileId
    public static int insertImageItem(ContentResolver resolver, MediaItem item) {
        // Copies the item's fields into a new image row. An exception from insert() is not caught
        // here and reaches the caller.
        ContentValues insertValues = new ContentValues();

        insertValues.put(MediaStore.Images.Media.TITLE, item.getTitle());
        insertValues.put(MediaStore.Images.Media.DISPLAY_NAME, item.getDisplayName());
        insertValues.put(MediaStore.Images.Media.MIME_TYPE, item.getMimeType());

        insertValues.put(MediaStore.Images.Media.LONGITUDE, item.getLongitude());
        insertValues.put(MediaStore.Images.Media.LATITUDE, item.getLatitude());
        insertValues.put(MediaStore.Images.Media.DATE_TAKEN, item.getTakeTimeMillis());
        insertValues.put(MediaStore.Images.Media.DATE_MODIFIED, item.getModifyTimeMillis());
        insertValues.put(MediaStore.Images.Media.DATE_ADDED, item.getAddTimeMillis());
        // The item's rotation goes into ORIENTATION, which image reads return at position 10 and
        // pass back as orientation.
        insertValues.put(MediaStore.Images.Media.ORIENTATION, item.getRotation());
        insertValues.put(MediaStore.Images.Media.DATA, item.getFilePath());

        insertValues.put(MediaStore.Images.Media.BUCKET_ID, item.getBucketId());
        insertValues.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, item.getBucketDisplayName());
        insertValues.put(MediaStore.Images.Media.SIZE, item.getFileSize());
        insertValues.put(MediaStore.Images.Media.WIDTH, item.getWidth());
        insertValues.put(MediaStore.Images.Media.HEIGHT, item.getHeight());

        if (supportsRefocus) {
            // Written only when the table has the column. It stores 1 when item.isSelectable() is
            // true and 0 otherwise.
            insertValues.put("camera_refocus", item.isSelectable() ? 1 : 0);
        }
        final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insertValues);
        // The new row id is taken from the returned content URI's trailing id and narrowed to int.
        // A null URI yields -1.
        final int fileId = (uri != null) ? (int)ContentUris.parseId(uri) : -1;
        if (AppConfig.isDebugLog()) {
            if (uri != null) {
                Log.d("AiGallery/MediaDB", " <insertImageItem> insert into DB, uri=" + uri.toString() + ", itemId=" + fileId);
            } else {
                Log.d("AiGallery/MediaDB", " <insertImageItem> insert into DB, uri=null");
            }
        }
        return fileId;
    }

    /**
     * Same contract as deleteImageItem but for the video table: true unless delete() throws,
     * whatever the number of rows removed.
     */
    public static boolean deleteVideoItem(ContentResolver resolver, int fileId){
        boolean result = true;
        int deleteRecordCnt = 0;
        try {
            String selection = MediaStore.Video.Media._ID + " =?";
            String [] selectionArgs = new String[]{ String.valueOf(fileId)};
            deleteRecordCnt = resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
        } catch (Exception e) {
            Log.e("AiGallery/MediaDB", " <deleteVideoItem> exception ", e);
            result = false;
        }
        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", " <deleteVideoItem> delete from video DB, deleteRows=" + deleteRecordCnt);
        }
        return result;
    }

    public static int insertVideoItem(ContentResolver resolver, MediaItem item){
        ContentValues insertValues = new ContentValues();
        // Builds the video row from the item. As with images, an exception from insert()
        // propagates to the caller.
        insertValues.put(MediaStore.Video.Media.TITLE, item.getTitle());
        insertValues.put(MediaStore.Video.Media.DISPLAY_NAME, item.getDisplayName());
        insertValues.put(MediaStore.Video.Media.MIME_TYPE, item.getMimeType());

        insertValues.put(MediaStore.Video.Media.LONGITUDE, item.getLongitude());
        insertValues.put(MediaStore.Video.Media.LATITUDE, item.getLatitude());
        insertValues.put(MediaStore.Video.Media.DATE_TAKEN, item.getTakeTimeMillis());
        insertValues.put(MediaStore.Video.Media.DATE_MODIFIED, item.getModifyTimeMillis());
        insertValues.put(MediaStore.Video.Media.DATE_ADDED, item.getAddTimeMillis());
        insertValues.put(MediaStore.Video.Media.DURATION, item.getDuration());
        insertValues.put(MediaStore.Video.Media.DATA, item.getFilePath());

        insertValues.put(MediaStore.Video.Media.BUCKET_ID, item.getBucketId());
        insertValues.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, item.getBucketDisplayName());
        insertValues.put(MediaStore.Video.Media.SIZE, item.getFileSize());
        insertValues.put(MediaStore.Video.Media.WIDTH, item.getWidth());
        insertValues.put(MediaStore.Video.Media.HEIGHT, item.getHeight());
        // Written in the same WIDTHxHEIGHT shape that the readers split at 'x'; for example, 1920
        // and 1080 become "1920x1080".
        insertValues.put(MediaStore.Video.Media.RESOLUTION,
                String.format(Locale.getDefault(), "%dx%d", item.getWidth(), item.getHeight()));
        final Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insertValues);
        // A null URI yields 0 here, whereas insertImageItem yields -1, so callers need to check
        // each method's own failure value.
        int fileId = (uri != null) ? (int)ContentUris.parseId(uri) : 0;
        if (AppConfig.isDebugLog()) {
            if (uri != null) {
                Log.d("AiGallery/MediaDB", " <insertVideoItem> insert into DB, uri=" + uri.toString() + ", itemId=" + fileId);
            } else {
                Log.d("AiGallery/MediaDB", " <insertVideoItem> insert into DB, uri=null");
            }
        }
        return fileId;
    }

    /**
     * Looks up one image by _id and builds a MediaItem from the first matching row. Returns null
     * when the query fails, when no row matches, or when reading the row throws before the item is
     * built.
     */
    static MediaItem queryImageItem(ContentResolver resolver, int targetId) {

        long startTime = System.currentTimeMillis();
        MediaItem targetItem = null;
        final String selection = MediaStore.Images.Media._ID + " = ?";
        final String[] selectionArgs = { String.valueOf(targetId) };
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageProjection,
                    selection,
                    selectionArgs,
                    null);
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryImageItem>: [ERROR] query() Exception: " + ex);
            ex.printStackTrace();
        }

        if (cursor == null) {
            Log.e("AiGallery/MediaDB", "<queryImageItem> [ERROR] fail to query()");
            return null;
        }

        try {
            if(cursor.moveToNext()){
                //get item fields
                final int fileId = cursor.getInt(FIELD_IMG_INDEX_ID);
                final String strTitle =  cursor.getString(FIELD_INDEX_TITLE);
                final String strDisplayName =  cursor.getString(FIELD_INDEX_DISPLAY_NAME);
                final String strMimeType = cursor.getString(FIELD_INDEX_MIME_TYPE);
                final double latitude =  cursor.getDouble(FIELD_INDEX_LATITUDE);
                final double longitude =  cursor.getDouble(FIELD_INDEX_LONGITUDE);
                final long dateTaken =  cursor.getLong(FIELD_INDEX_DATE_TAKEN);
                final long dateAdded =  cursor.getLong(FIELD_INDEX_DATE_ADDED);
                final long dateModified =  cursor.getLong(FIELD_INDEX_DATE_MODIFIED);
                final String strFilePath =  cursor.getString(FIELD_IMG_INDEX_DATA);
                final int bucketId =  cursor.getInt(FIELD_INDEX_BUCKET_ID);
                final String strBucketName =  cursor.getString(FIELD_INDEX_BUCKET_NAME);
                final int orientation = cursor.getInt(FIELD_IMG_INDEX_ORIENTATION);

                final long size =  cursor.getLong(FIELD_INDEX_SIZE);
                final int width = cursor.getInt(FIELD_IMG_INDEX_WIDTH);
                final int height = cursor.getInt(FIELD_IMG_INDEX_HEIGHT);
                // As in readRecordList, column 16 is read only when the refocus projection is
                // active.
                final int refocus = (supportsRefocus) ? (cursor.getInt(FIELD_IMG_INDEX_REFOCUS)) : 0;

                final MainApp thiz = MainApp.getInstance();
                thiz.getMd5(strFilePath);

                targetItem = new MediaItem(
                        fileId,
                        strTitle,
                        strDisplayName,
                        strMimeType,
                        latitude,
                        longitude,
                        dateTaken,
                        dateModified,
                        dateAdded,
                        strFilePath,
                        bucketId,
                        strBucketName,
                        size,
                        width,
                        height,
                        orientation,
                        0,   //duration
                        refocus != 0);

            }
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryImageItem>: [ERROR] Exception: " + ex);
            ex.printStackTrace();
        } finally {
            // The finally block closes the cursor on both the success path and the exception path.
            cursor.close();
        }
        long endTime = System.currentTimeMillis();
        if(targetItem != null && AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", String.format(Locale.getDefault(), "<queryImageItem> itemId=%d, path=%s, costTime=%dms", targetId, targetItem.getFilePath(), (endTime-startTime)));
        }
        return targetItem;
    }

    /**
     * Video counterpart of queryImageItem. The loop breaks after the first row, so only one row is
     * ever converted, exactly as with an if.
     */
    static MediaItem queryVideoItem(ContentResolver resolver, final int targetId) {

        long startTime = System.currentTimeMillis();
        MediaItem targetItem = null;

        final String selection = MediaStore.Video.Media._ID + " = ?";
        final String[] selectionArgs = { String.valueOf(targetId) };
        Cursor cursor;
        try {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION,
                    selection,
                    selectionArgs,
                    null);
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryVideoItem>: [ERROR] query() Exception: " + ex);
            ex.printStackTrace();
            // cursor has no initial value at its declaration, so this assignment is needed for
            // Java's definite-assignment rule before the null check below.
            cursor = null;
        }

        if (cursor == null) {
            Log.e("AiGallery/MediaDB", "<queryVideoItem> [ERROR] fail to query()");
            return null;
        }

        try {
            while (cursor.moveToNext()) {
                //get item fields
                final int fileId = cursor.getInt(FIELD_VID_INDEX_ID);
                final String strTitle =  cursor.getString(FIELD_INDEX_TITLE);
                final String strDisplayName =  cursor.getString(FIELD_INDEX_DISPLAY_NAME);
                final String strMimeType = cursor.getString(FIELD_INDEX_MIME_TYPE);
                final double latitude =  cursor.getDouble(FIELD_INDEX_LATITUDE);
                final double longitude =  cursor.getDouble(FIELD_INDEX_LONGITUDE);
                final long dateTaken =  cursor.getLong(FIELD_INDEX_DATE_TAKEN);
                final long dateAdded =  cursor.getLong(FIELD_INDEX_DATE_ADDED);
                final long dateModified =  cursor.getLong(FIELD_INDEX_DATE_MODIFIED);
                final String strFilePath =  cursor.getString(FIELD_VID_INDEX_DATA);
                final int duration =  cursor.getInt(FIELD_VID_INDEX_DURATION) / 1000;
                final int bucketId =  cursor.getInt(FIELD_INDEX_BUCKET_ID);
                final String strBucketName =  cursor.getString(FIELD_INDEX_BUCKET_NAME);
                final long size =  cursor.getLong(FIELD_INDEX_SIZE);

                final String resolution = cursor.getString(FIELD_VID_INDEX_RESOLUTION);
                int width = 0;
                int height = 0;
                if(resolution != null) {
                    int sep = resolution.indexOf('x');
                    if(sep != -1)
                    {
                        try {
                            width = Integer.parseInt(resolution.substring(0, sep));
                            height = Integer.parseInt(resolution.substring(sep+1));
                        } catch (Throwable th) {
                            Log.w("AiGallery/MediaDB", th);
                            width = 0;
                            height = 0;
                        }
                    }
                }
                final int refocus = 0;

                final MainApp thiz = MainApp.getInstance();
                thiz.getMd5(strFilePath);

                targetItem = new MediaItem(fileId,
                        strTitle,
                        strDisplayName,
                        strMimeType,
                        latitude,
                        longitude,
                        dateTaken,
                        dateModified,
                        dateAdded,
                        strFilePath,
                        bucketId,
                        strBucketName,
                        size,
                        width,
                        height,
                        refocus,
                        duration,
                        false);
                break;
            }
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryVideoItem>: [ERROR] Exception: " + ex);
            ex.printStackTrace();
        } finally {
            cursor.close();
        }

        long endTime = System.currentTimeMillis();
        if(targetItem != null && AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", String.format(Locale.getDefault(), "<queryVideoItem> itemId=%d, path=%s, costTime=%dms", targetId, targetItem.getFilePath(), (endTime-startTime)));
        }

        return targetItem;
    }

    /**
     * Image table first, then the video table only when the image lookup returned null. An id
     * found in the image table is therefore never looked up among videos.
     */
    static MediaItem queryItem(ContentResolver resolver, final int targetId) {

        MediaItem targetItem = queryImageItem(resolver, targetId);
        if(targetItem == null) {
            targetItem = queryVideoItem(resolver, targetId);
        }

        return targetItem;
    }

    /**
     * Builds an album from the first image row in the bucket: the name comes from that row, and
     * the path is whatever PathUtils.getParentPath returns for that row's file path. Returns null
     * when the query fails or the bucket has no images.
     */
    static MediaAlbum queryAlbumFromImage(ContentResolver resolver, final int targetBucketId){

        MediaAlbum album = null;

        System.currentTimeMillis();

        final String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
        final String[] selectionArgs = { String.valueOf(targetBucketId) };
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageProjection,
                    selection,
                    selectionArgs,
                    null);
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryAlbumFromImage>: [ERROR] query() Exception: " + ex);
            ex.printStackTrace();
        }

        if (cursor == null) {
            Log.e("AiGallery/MediaDB", "<queryAlbumFromImage> [ERROR] fail to query()");
            return null;
        }

        try {
            while (cursor.moveToNext()) {
                final String strFilePath =  cursor.getString(FIELD_IMG_INDEX_DATA);
                final int bucketId =  cursor.getInt(FIELD_INDEX_BUCKET_ID);
                final String strBucketName =  cursor.getString(FIELD_INDEX_BUCKET_NAME);

                final String strAlbumPath = PathUtils.getParentPath(strFilePath);
                // The album's directory path, not the file path, is what detectAlbumType examines.
                final int albumType = detectAlbumType(strAlbumPath, bucketId);
                album = new MediaAlbum(targetBucketId, strBucketName, strAlbumPath, albumType);
                if(AppConfig.isDebugLog()) {
                    Log.d("AiGallery/MediaDB", "<queryAlbumFromImage> bucketId="+targetBucketId  + ", name="+strBucketName
                            + ", path="+strAlbumPath + ", albumType="+albumType);
                }
                break;
            }
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryAlbumFromImage>: [ERROR] Exception: " + ex);
            ex.printStackTrace();
        } finally {
            cursor.close();
        }
        System.currentTimeMillis();
        return album;
    }

    /**
     * Video counterpart of queryAlbumFromImage, using VIDEO_PROJECTION and the video data column
     * at position 9.
     */
    static MediaAlbum queryAlbumFromVideo(ContentResolver resolver, final int targetBucketId) {

        MediaAlbum album = null;

        System.currentTimeMillis();

        final String selection = MediaStore.Video.VideoColumns.BUCKET_ID + " = ?";
        final String[] selectionArgs = { String.valueOf(targetBucketId) };
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION,
                    selection,
                    selectionArgs,
                    null);
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryAlbumFromVideo>: [ERROR] query() Exception: " + ex);
            ex.printStackTrace();
        }

        if (cursor == null) {
            Log.e("AiGallery/MediaDB", "<queryAlbumFromVideo> [ERROR] fail to query()");
            return null;
        }

        try {
            while (cursor.moveToNext()) {
                final String strFilePath =  cursor.getString(FIELD_VID_INDEX_DATA);
                final int bucketId =  cursor.getInt(FIELD_INDEX_BUCKET_ID);
                final String strBucketName =  cursor.getString(FIELD_INDEX_BUCKET_NAME);

                final String strAlbumPath = PathUtils.getParentPath(strFilePath);
                final int albumType = detectAlbumType(strAlbumPath, bucketId);
                album = new MediaAlbum(targetBucketId, strBucketName, strAlbumPath, albumType);
                if(AppConfig.isDebugLog()) {
                    Log.d("AiGallery/MediaDB", "<queryAlbumFromVideo> bucketId="+targetBucketId  + ", name="+strBucketName
                            + ", path="+strAlbumPath + ", albumType="+albumType);
                }
                break;
            }
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<queryAlbumFromVideo>: [ERROR] Exception: " + ex);
            ex.printStackTrace();
        } finally {
            cursor.close();
        }
        System.currentTimeMillis();
        return album;
    }

    /**
     * A bucket that holds only videos yields null from the image query, so the video table is then
     * consulted.
     */
    static MediaAlbum queryAlbum(ContentResolver resolver, final int targetBucketId) {

        MediaAlbum album = queryAlbumFromImage(resolver, targetBucketId);
        if(album == null) {
            album = queryAlbumFromVideo(resolver, targetBucketId);
        }

        return album;
    }

    /**
     * Decides once per process whether image queries use the refocus projection, by probing the
     * image table with it.
     */
    public static void detectSupportRefocus(final Context context) {

        // Avoid multiple calls
        if (refocusDetected) {
            return;
        }
        // The flag is set before the probe, so later calls return at once even if the probe
        // failed.
        refocusDetected = true;

        ContentResolver resolver = context.getContentResolver();

        // Probe whether the image table has the refocus column
        Cursor cursor = null;
        // Refocus support is assumed first; only an exception from the probe switches back to the
        // base projection. A null cursor returned without an exception leaves refocus enabled.
        supportsRefocus = true;
        imageProjection = IMAGE_PROJECTION_REFOCUS;

        try {
            // No selection and no sort order: the cursor serves only to learn whether the
            // projection is accepted, and it is closed in finally without being read.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION_REFOCUS, null, null, null);
        } catch (Exception ex) {
            Log.e("AiGallery/MediaDB", "<detectSupportRefocus>: [ERROR] query() Exception: "+ex);
            ex.printStackTrace();
            supportsRefocus = false;
            imageProjection = IMAGE_PROJECTION_BASE;
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        if (AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", "<detectSupportRefocus> mIsSupportRefocusField="+supportsRefocus);
        }
    }

    // Album types: 0 reserved, 1 user, 2 system advance, 3 system
    public static int detectAlbumType(final String strItemPath, final int bucketId) {
        // A null path counts as a system album (3) before any bucket checks run.
        if(strItemPath == null) {
            Log.e("AiGallery/MediaDB", "<detectAlbumType> empty strItemPath");
            return 3;
        }

        // The camera bucket is checked first and is always reserved (0), whatever its path.
        if(bucketId == AppConfig.cameraBucketId) {
            if(AppConfig.isDebugLog()) {
                Log.d("AiGallery/MediaDB", "<detectAlbumType> strItemPath=" + strItemPath+ ", bucketId=" + bucketId+", ALBUM_TYPE_RESERVED");
            }
            return 0;
        }

        // Each configured reserved entry must be non-null; a bucket id found in this list is
        // reserved (0).
        for(int i=0; i<AppConfig.reservedAlbums.size(); i++) {
            final UserAlbumRcd userAlbumRcd = AppConfig.reservedAlbums.get(i);
            PathUtils.checkNotNull(userAlbumRcd);
            if(bucketId == userAlbumRcd.getBucketId()) {
                if(AppConfig.isDebugLog()) {
                    Log.d("AiGallery/MediaDB", "<detectAlbumType> strItemPath=" + strItemPath+ ", bucketId=" + bucketId+", ALBUM_TYPE_RESERVED");
                }
                return 0;
            }
        }

        // Checked after the reserved list, so a bucket listed in both gets 0, not 2.
        for(int i=0; i<AppConfig.sysAdvanceAlbums.size(); i++) {
            final UserAlbumRcd sysAdvanceAlbum = AppConfig.sysAdvanceAlbums.get(i);
            PathUtils.checkNotNull(sysAdvanceAlbum);
            if(bucketId == sysAdvanceAlbum.getBucketId()) {
                if(AppConfig.isDebugLog()) {
                    Log.d("AiGallery/MediaDB", "<detectAlbumType> strItemPath=" + strItemPath+ ", bucketId=" + bucketId+", ALBUM_TYPE_SYSADVANCE");
                }
                return 2;
            }
        }

        // indexOf is case-sensitive, so the path must contain userAlbumPath with exactly the same
        // case. The equality test below then ignores case. Only a path whose parent equals
        // userAlbumPath counts as a user album (1); deeper paths fall through.
        int indx = strItemPath.indexOf(AppConfig.userAlbumPath);
        if(indx >= 0) {
            String parentPath = PathUtils.getParentPath(strItemPath);
            PathUtils.checkNotNull(parentPath);
            if(parentPath.equalsIgnoreCase(AppConfig.userAlbumPath)) {
                if(AppConfig.isDebugLog()) {
                    Log.d("AiGallery/MediaDB", "<detectAlbumType> strItemPath=" + strItemPath+ ", bucketId=" + bucketId+", ALBUM_TYPE_USER");
                }
                return 1;
            }
        }

        if(AppConfig.isDebugLog()) {
            Log.d("AiGallery/MediaDB", "<detectAlbumType> strItemPath=" + strItemPath+ ", bucketId=" + bucketId+", ALBUM_TYPE_SYSTEM" +", mCameraBucketId="+AppConfig.cameraBucketId);
        }
        // Any path that passes none of the checks above is a system album.
        return 3;
    }

}
