/*
 * Deletes media files and their media database rows on a background thread, either for a given
 * list of items or for all items of an album plus the album folder. Both start methods fill the
 * shared fields and call begin(). run() then passes each item to deleteItem, reports each result
 * through DeleteListener, and ends with onDeleteFinished or onDeleteAborted depending on whether a
 * stop was requested. deleteItem is static and also removes every member of a burst cluster.
 */
package com.transsion.aigallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.transsion.aigallery.filesys.FileManager;
import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClusterDeleter extends ClusterOperator {
    /**
     * Callbacks arrive on the worker thread. run() always passes false as canceled, so a stop
     * shows only in which of the two end callbacks is called.
     */
    interface DeleteListener {
        void onDeleteStarted(int totalDelCnt);
        void onItemProcessed(int errCode, MediaItem deleteItem, int curDelCnt,
                             int totalDelCnt);
        void onDeleteFinished(int errCode, boolean canceled, int albumId,
                              int totalDelCnt, ArrayList<MediaItem> deleteItems);
        void onDeleteAborted(int errCode, boolean canceled, int albumId,
                             int curDelCnt, ArrayList<MediaItem> deleteItems);

    }

    private List<MediaItem> items;
    private MediaAlbum album;
    private ClusterDeleter.DeleteListener listener;

    /**
     * Stops the worker, waiting briefly, and then releases the fields. The list is cleared only
     * when an album was set, which happens only through startDeleteAlbum. After startDeleteItems
     * the field holds the caller's own list, so only the reference is dropped and that list keeps
     * its contents.
     */
    public int cancel() {
        this.stopAndWait();
        if (this.album != null) {
            if (this.items != null) {
                this.items.clear();
                this.items = null;
            }

            this.album = null;
        }

        items = null;
        return 0;
    }

    int startDeleteItems(Context context,
                         List<MediaItem> items,
                         ClusterDeleter.DeleteListener listener) {
        // An empty list returns 2 without starting a thread. The list is kept as given, not
        // copied, so run() sees any change the caller makes to it while deleting.
        if (items.size() <= 0) {
            Log.e("AiGallery/ClstDeleter", "<startRun> [ERROR] no delete items");
            return 2;
        }

        this.context = context;
        this.resolver = this.context.getContentResolver();
        this.items = items;
        this.listener = listener;

        PathUtils.checkNotNull(this.resolver);
        PathUtils.checkNotNull(this.items);
        PathUtils.checkNotNull(this.listener);

        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClstDeleter", "<startRun> start deleting... delCnt=" +
                    this.items.size());
        }

        begin();
        return 0;
    }

    /**
     * There is no empty check here. An album with no items still runs, skips the loop, and then
     * deletes its folder unless stopped.
     */
    int startDeleteAlbum(Context context,
                           MediaAlbum album,
                           ClusterDeleter.DeleteListener listener) {

        this.album = album;
        this.context = context;
        this.resolver = this.context.getContentResolver();
        this.items = album.getAllMediaItems();
        this.listener = listener;

        PathUtils.checkNotNull(this.resolver);
        PathUtils.checkNotNull(this.items);
        PathUtils.checkNotNull(this.listener);

        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClstDeleter", "<startRun> start deleting... delCnt=" +
                    this.items.size());
        }

        begin();
        return 0;
    }

    @Override
    public void run() {
        ArrayList<MediaItem> deletedItems = new ArrayList<>();
        int totalDelCnt = this.items.size();
        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClstDeleter", "<run> ==>Enter, thread begin...");
        }

        long beginTime = System.currentTimeMillis();

        if (this.listener != null) {
            listener.onDeleteStarted(totalDelCnt);
        }

        // albumId is saved before the loop because cancel() sets album to null before the end
        // callbacks run. It is 0 when no album was given.
        int albumId = album != null ? album.getBucketId() : 0;

        for (int i = 0; i < totalDelCnt; i++) {
            if (!this.running) {
                break;
            }
            MediaItem delItem = this.items.get(i);
            PathUtils.checkNotNull(delItem);
            // A failed delete is reported with 4105 and left out of deletedItems, and the loop
            // continues with the next item.
            if (deleteItem(resolver, delItem)) {
                deletedItems.add(delItem);
                if (listener != null) {
                    listener.onItemProcessed(0, delItem, i, totalDelCnt);
                }

                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClstDeleter", "<run> deleted item, path=" +
                            delItem.getFilePath());
                }
            } else {
                if (listener != null) {
                    listener.onItemProcessed(4105, delItem, i, totalDelCnt);
                }

                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClstDeleter", "<run> delete falure, path= " +
                            delItem.getFilePath());
                }
            }
        }

        int errCode = 0;
        // The folder is removed when an album was given and no stop was requested, even if some
        // items failed. The folder delete's result becomes the error code of the end callback.
        if (this.running && this.album != null) {
            String folderPath = album.getPath();
            errCode = FileManager.deleteFolder(folderPath);
            if (AppConfig.isLogEnabled()) {
                Log.d("AiGallery/ClstDeleter", "<run> delete album folder: " + folderPath +
                        ", res=" + errCode);
            }
        }

        long deleteEndTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        if (AppConfig.isLogEnabled()) {
            String timeTxt = String.format(Locale.getDefault(),
                    "<run> deleting finished, totalTim=%dms, delTime=%dms, delCnt=%d",
                    (endTime - beginTime), (deleteEndTime - beginTime), deletedItems.size());
            Log.d("AiGallery/ClstDeleter", timeTxt);
        }

        // finishedNormally decides the outcome and wakes a waiting cancel(). The cancel() below
        // then finds running false and only clears the fields.
        boolean normally = finishedNormally();
        this.running = false;

        cancel();

        // onDeleteFinished receives the requested count and onDeleteAborted the number actually
        // deleted; a stop after 3 successful deletions out of 10 reports 3.
        if (listener != null) {
            if (normally) {
                listener.onDeleteFinished(
                        errCode, false, albumId, totalDelCnt, deletedItems);
            } else {
                listener.onDeleteAborted(
                        errCode, false, albumId, deletedItems.size(), deletedItems);
            }
        }
        // The list given to the listener is emptied as soon as the callback returns, so a listener
        // that keeps it must copy it.
        deletedItems.clear();

        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClstDeleter","<run> <==Exit, thread end.");
        }
    }

    /**
     * Deletes one item's file and then its database row, picking the video or image table by type;
     * a head item returns false. For a plain item the row is removed only after its file is
     * deleted, so a file that cannot be deleted leaves its row in place. A burst item instead
     * handles each member of its cluster the same way, skipping members whose file delete fails.
     */
    static boolean deleteItem(ContentResolver resolver, MediaItem item) {
        if (item.isHead()) {
            return false;
        }

        BurstGroup burst = item.getCluster();
        if (burst != null) {
            // The result comes from the last database delete only. It stays false when no member
            // file could be deleted.
            boolean res = false;
            int size = burst.size();
            for (int i = 0; i < size; i++) {
                MediaItem subItem = burst.get(i);
                PathUtils.checkNotNull(subItem);
                if (FileManager.deleteFile(subItem.getFilePath())) {
                    if (subItem.isVideo()) {
                        res = MediaDB.deleteVideoItem(resolver, subItem.getMediaId());
                    } else {
                        res = MediaDB.deleteImageItem(resolver, subItem.getMediaId());
                    }
                }
            }
            return res;
        }

        if (!FileManager.deleteFile(item.getFilePath())) {
            return false;
        }

        if (item.isVideo()) {//video
            return MediaDB.deleteVideoItem(resolver, item.getMediaId());
        } else {
            return MediaDB.deleteImageItem(resolver, item.getMediaId());
        }
    }
}
