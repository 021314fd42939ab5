/*
 * Reads image and thumbnail rows from the media store into maps keyed by image id, and deletes
 * pictures first as files and then as media-store rows. A volatile state field records whether a
 * query, a delete or nothing is running. deleteLocalFiles checks that field after each item, so a
 * reset or a query from another thread stops a running delete. Query failures are logged, and the
 * query returns the rows read so far.
 */
package com.jalrelor.cleaner.repo.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;

import com.jalrelor.cleaner.data.model.MediaThumbnail;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.util.SafHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides lower level access to Media Store.
 */
public class LocalMediaHelper {

    /**
     * Values run from 1 to 4: UNDEFINED, IDLE, QUERY and DELETE. The field is volatile so that a
     * change made on one thread is seen by a delete loop on another.
     */
    private volatile int state = UNDEFINED;

    private Context context;

    private static final int UNDEFINED = 1;

    private static final int IDLE = UNDEFINED + 1;

    private static final int QUERY = UNDEFINED + 2;

    private static final int DELETE = UNDEFINED + 3;

    public LocalMediaHelper(Context context) {
        this.context = context;
        // Construction leaves the state IDLE; UNDEFINED is only the field's initial value.
        this.state = IDLE;
    }

    private boolean deletePicture(@Nullable PictureItem picture) {
        boolean result;
        // A null item counts as not deleted, while a path that no longer exists counts as deleted,
        // so its media-store row is still removed.
        if (picture != null) {
            File imageFile = new File(picture.getThumbnailPath());
            Log.d("LocalDatabaseHelper", "<deleteFile>: file.path = " + imageFile.getPath());
            if (imageFile.exists()) {
                result = SafHelper.deleteFile(context, imageFile);
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Deletes corresponding pictures of given list on local storage.
     */
    public List<PictureItem> deleteLocalFiles(List<PictureItem> image) {
        // Setting DELETE here is what the check at the end of each pass compares against.
        state = DELETE;
        long start = System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        List<PictureItem> deletedItems = new ArrayList<>();
        for (int i = 0, size = image.size(); i < size; i++) {
            PictureItem item = image.get(i);
            // An item joins the result as soon as its file is gone; a failed media-store delete is
            // only logged and does not drop it.
            boolean result = deletePicture(item);
            if (result) {
                try {
                    String[] args = new String[]{String.valueOf(item.getId())};
                    contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " =?", args);
                } catch (Exception e) {
                    Log.d("LocalDatabaseHelper", " <deleteLocalFiles> exception ", e);
                }
                deletedItems.add(item);
            }
            // Any other call that changes state, such as reset or a query, ends the loop after the
            // current item, and the items deleted so far are returned.
            if (state != DELETE) {
                break;
            }
        }
        Log.d("LocalDatabaseHelper", "<deleteLocalFiles>: waste time = " + (System.currentTimeMillis() - start));
        // The state is left IDLE even when another call stopped the loop.
        state = IDLE;
        return deletedItems;
    }

    /**
     * Queries all {@link PictureItem}s from Media Store of local storage.
     */
    public Map<Integer, PictureItem> queryImages() {
        state = QUERY;
        ContentResolver contentResolver = context.getContentResolver();
        // LinkedHashMap keeps the cursor's row order; a duplicate id would replace the earlier
        // entry.
        Map<Integer, PictureItem> imageMap = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            Log.d("LocalDatabaseHelper", "<queryLocalImages> query start");
            long start = System.currentTimeMillis();
            // A null projection, selection and sort order returns every column of every row in the
            // provider's default order.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            long cursorStart = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // The content URI is the images media path with the id appended, so id 42 ends
                    // in /42.
                    String uri = "content://media/external/images/media/" + id;
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    PictureItem image = new PictureItem(id, displayName, filePath, uri, size, dateAdded);
                    imageMap.put(id, image);
                } while (cursor.moveToNext());

                Log.d("LocalDatabaseHelper", "<queryLocalImages>: " + "query waste time = "
                        + (cursorStart - start) + " cursor waste time = " + (System.currentTimeMillis() - cursorStart));
            }
        } catch (Exception e) {
            // Any failure, including a missing column, is logged, and the map is returned with the
            // rows already read.
            Log.e("LocalDatabaseHelper", "<queryLocalImages>: Exception occurs : " + e);
            e.printStackTrace();
        } finally {
            // The cursor is closed on success and on failure.
            if (cursor != null) {
                cursor.close();
            }
            Log.d("LocalDatabaseHelper", "<queryLocalImages> end");
        }
        state = IDLE;
        return imageMap;
    }

    /**
     * Queries all {@link MediaThumbnail}s from Media Store of local storage.
     */
    public Map<Integer, MediaThumbnail> queryThumbnails() {
        state = QUERY;
        ContentResolver contentResolver = context.getContentResolver();
        Map<Integer, MediaThumbnail> thumbnailMap = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            Log.d("LocalDatabaseHelper", "<queryLocalThumbnails> query start");
            long start = System.currentTimeMillis();
            // Thumbnails come from their own table, and each row points to its image through
            // IMAGE_ID.
            cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
            long cursorStart = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    MediaThumbnail thumbnail = new MediaThumbnail(id, filePath, imageId);
                    // Keyed by the image id rather than the thumbnail's own id, so this map is
                    // indexed like the image map, and a second thumbnail for the same image
                    // replaces the first.
                    thumbnailMap.put(imageId, thumbnail);
                } while (cursor.moveToNext());
                Log.d("LocalDatabaseHelper", "<queryLocalThumbnails>: " + "query waste time = " +
                        (cursorStart - start) + " cursor waste time = " + (System.currentTimeMillis() - cursorStart));
            }
        } catch (Exception e) {
            Log.e("LocalDatabaseHelper", "<queryLocalThumbnails>: Exception occurs :" + e);
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Log.d("LocalDatabaseHelper", "<queryLocalThumbnails> end");
        }
        state = IDLE;
        return thumbnailMap;
    }

    /**
     * Besides marking the helper idle, this stops a delete loop on another thread at its next
     * check.
     */
    public void reset() {
        state = IDLE;
    }
}
