/*
 * Copies a list of media items into one target album folder on a background thread, adds each new
 * file to the media database and reports progress through AppendListener. startAppend stores the
 * album, a private copy of the items and the listener, and begin() then starts run(). run() walks
 * the items in order, sending plain items to copyItem and burst items to copyBurstGroup. Both
 * helpers append to two lists owned by run(): the sources handled and the clones made, and the
 * clone list is what the listener receives at the end. A stop request from cancel() is noticed
 * between items and between copy steps.
 */
package com.transsion.aigallery.data;

import android.content.Context;
import android.util.Log;

import com.transsion.aigallery.filesys.FileManager;
import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClusterAppender extends ClusterOperator {
    /**
     * Callbacks arrive on the worker thread. onStart gets the full item count, and onItemAppended
     * fires for each non-head item reached, with its index and that count. At the end comes
     * onInterrupted when the run was stopped, or onFinished when finishedNormally reports a normal
     * end. The total passed to onFinished is the input count, not the number of clones.
     */
    public interface AppendListener {
        void onStart(int count);
        void onItemAppended(int errCode, MediaAlbum album, MediaItem item, MediaItem appended,
                            int index, int total);
        void onInterrupted(int errCode, ArrayList<MediaItem> items);
        void onFinished(int errCode, int total, MediaAlbum album, ArrayList<MediaItem> items);
    }

    private MediaAlbum album;
    private List<MediaItem> items;
    private String folderPath;
    private AppendListener listener;

    /**
     * Stops the worker through stopAndWait, then drops the private item list. run() calls this
     * itself at its end, after running is already false, so there it skips the wait and only
     * releases the list. Returns 0.
     */
    public int cancel() {
        this.stopAndWait();
        if (items != null) {
            items.clear();
            items = null;
        }
        return 0;
    }

    public int startAppend(Context context,
                           MediaAlbum album,
                           List<MediaItem> items,
                           AppendListener listener) {

        // An empty list returns 2 and starts no thread; a null list throws at size().
        if (items.size() <= 0) {
            Log.e("AiGallery/ClustAppender", "<startRun> [ERROR] no copy items");
            return 2;
        }

        this.context = context;
        this.resolver = this.context.getContentResolver();
        // The items go into a new list, so cancel(), which clears this.items, never empties the
        // caller's list.
        this.items = new ArrayList<>();
        int appendCnt = items.size();
        for (int i = 0; i < appendCnt; i++) {
            MediaItem item = items.get(i);
            PathUtils.checkNotNull(item);
            this.items.add(item);
        }

        // Every clone is written into this folder under its source's file name.
        this.folderPath = album.getPath();
        this.album = album;

        this.listener = listener;

        PathUtils.checkNotNull(this.resolver);
        PathUtils.checkNotNull(this.items);
        PathUtils.checkNotNull(this.listener);

        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClustAppender", "<startRun> start copying... appendingCnt=" +
                    this.items.size());
        }

        // A Thread can be started only once, so each ClusterAppender performs a single append.
        begin();
        return 0;
    }

    @Override
    public void run() {
        // insertItems gathers the handled sources and is only used for the count in the final log;
        // cloneItems gathers the new MediaItems that go to the listener.
        ArrayList<MediaItem> insertItems = new ArrayList<>();
        ArrayList<MediaItem> cloneItems = new ArrayList<>();

        int itemCnt = items.size();
        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClustAppender", "<run> ==>Enter, append thread begin...");
        }

        long startTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onStart(itemCnt);
        }

        for (int i = 0; i < itemCnt; i++) {
            if (!running) {
                break;
            }

            MediaItem item = items.get(i);
            PathUtils.checkNotNull(item);

            // Heads are skipped without a callback, but i still counts them, so reported indices
            // can jump: with a head at position 1, the callbacks report 0 and then 2.
            if (item.isHead()) {
                continue;
            }
            int errCode;
            int cloneCnt = cloneItems.size();
            // A burst item yields at most one grouped clone and a plain item at most one clone, so
            // each pass adds no more than one entry to cloneItems.
            if (item.hasCluster()) {
                errCode = copyBurstGroup(item, insertItems, cloneItems);
            } else {
                errCode = copyItem(item, insertItems, cloneItems);
            }

            if (listener != null) {
                // This is the newest clone so far. When this item added nothing, it is null.
                MediaItem clonedItem = (cloneItems.size() > cloneCnt) ?
                        cloneItems.get(cloneItems.size() - 1) : null;
                listener.onItemAppended(errCode, album, item, clonedItem, i, itemCnt);
            }
        }

        long appendEndTime = System.currentTimeMillis();

        // running is false here only after a stop request, and the clones made so far are
        // reported.
        if (listener != null && !running) {
            listener.onInterrupted(0, cloneItems);
        }

        long endTime = System.currentTimeMillis();

        if (AppConfig.isLogEnabled()) {
            String timeTxt = String.format(Locale.getDefault(),
                    "<run> appending finished, appending=%dms, appendCnt=%d",
                    (appendEndTime - startTime), insertItems.size());
            Log.d("AiGallery/ClustAppender", timeTxt);
        }

        // finishedNormally must come before cancel(), because it decides the outcome and wakes a
        // cancel() waiting in another thread. Either way running is false afterwards, so the
        // cancel() below does not wait on its own thread.
        boolean normally = finishedNormally();
        this.running = false;

        cancel();

        if (normally) {
            if (listener != null) {
                listener.onFinished(0, itemCnt, album, cloneItems);
            }
        }

        insertItems.clear();
        cloneItems.clear();

        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClustAppender","<run> <==Exit, apppend thread end.");
        }
    }

    /**
     * Copies each member of the burst cluster through copyItem and gathers the clones under one
     * new burst item, which is built from the first successful clone. Each successful clone, that
     * first one included, is passed to addHead on the new item's cluster. A failing member is
     * logged and skipped, and the returned code is the last member's. With three members where
     * only the second fails, the result is 0 and the group holds clones 1 and 3. If only the third
     * fails, its error is returned even though the group is still added.
     */
    private int copyBurstGroup(MediaItem srcBurstItem,
                                 ArrayList<MediaItem> insertItems,
                                 ArrayList<MediaItem> cloneItems) {
        if (srcBurstItem.isHead()) {
            return 2;
        }

        BurstGroup srcBurst = srcBurstItem.getCluster();
        if (srcBurst == null) {
            return 2;
        }
        int errCode = 0;

        // srcItems only receives the sources from copyItem and is then dropped; cloneSubItems
        // keeps this group's clones apart from the run's list.
        ArrayList<MediaItem> srcItems = new ArrayList<>();
        ArrayList<MediaItem> cloneSubItems = new ArrayList<>();
        MediaItem insertedBurstItem = null;
        int srcCnt = srcBurst.size();
        for (int i = 0; i < srcCnt; i++) {
            MediaItem srcItem = srcBurst.get(i);
            PathUtils.checkNotNull(srcItem);
            errCode = copyItem(srcItem, srcItems, cloneSubItems);
            if (errCode != 0) {
                Log.e("AiGallery/ClustAppender", "<copyBurstGroupItem> [ERROR] copyConentItem error");
                continue;
            }

            if (insertedBurstItem == null && cloneSubItems.size() > 0) {
                MediaItem srcItem0 = cloneSubItems.get(0);
                PathUtils.checkNotNull(srcItem0);
                insertedBurstItem = new MediaItem(srcItem0.getBurstId(), srcItem0);
            }

            if (insertedBurstItem != null) {
                // copyItem returned 0, so it has just appended exactly one clone, and that clone
                // is the last element.
                MediaItem subItem = cloneSubItems.get(cloneSubItems.size() - 1);
                insertedBurstItem.getCluster().addHead(subItem);
            }
        }

        // The source burst item is recorded even when no member was copied; a group clone is added
        // only if at least one member succeeded.
        insertItems.add(srcBurstItem);
        if (insertedBurstItem != null) {
            cloneItems.add(insertedBurstItem);
        }
        return errCode;
    }

    /**
     * Copies one non-burst file into folderPath, stepping the copy while running stays true, and
     * on success builds a clone that points at the new file and belongs to the target album. It
     * returns 2 for a head, for a burst item, or for a file already in the target folder. Copy
     * errors are passed through, and 4103 is returned when the copy was stopped. It returns 0 only
     * after appending one source and one clone.
     */
    private int copyItem(MediaItem srcItem,
                           ArrayList<MediaItem> insertItems,
                           ArrayList<MediaItem> cloneItems) {

        if (srcItem.isHead()) {
            return 2;
        }

        if (srcItem.hasCluster()) {
            return 2;
        }

        int errCode;
        String inputPath = srcItem.getFilePath();
        String fileName = PathUtils.getFileName(inputPath);
        String outputPath = folderPath + '/' + fileName;

        // Copying a file onto itself would delete the source at the deleteFile call below, so this
        // case returns 2 first.
        if (outputPath.equals(inputPath)) {
            return 2;
        }
        // Whether the destination already existed is read before the delete, because that later
        // decides the sort index and whether a database row is inserted.
        boolean dupExsit = FileManager.exists2(outputPath);
        FileManager.deleteFile(outputPath);

        FileManager fileMgr = new FileManager();

        errCode = fileMgr.copyFileBegin(inputPath, srcItem.getMimeType(), outputPath);
        if (errCode != 0) {
            return errCode;
        }

        // The loop ends on the first nonzero step result or once running turns false; in the
        // second case errCode is still 0.
        while (running) {
            errCode = fileMgr.copyFileStep();

            if (errCode != 0) {
                break;
            }
        }

        fileMgr.copyFileEnd();

        // Only 0 (stopped loop) and 4099 get past this check; any other step error is returned
        // after copyFileEnd has already run.
        if (errCode != 0 && 4099 != errCode) {
            return errCode;
        }

        MediaItem clonedItem = new MediaItem(srcItem);
        clonedItem.setBucketId(album.getBucketId());
        clonedItem.setBucketDisplayName(album.getName());
        clonedItem.setFilePath(outputPath);
        // Modify time is stored in seconds, that is, the millisecond clock divided by 1000.
        clonedItem.setModifyTimeMillis(System.currentTimeMillis() / 1000L);
        clonedItem.deselect();

        if (dupExsit) {
            clonedItem.setSortIndex(1);
        }

        if (4099 != errCode) {
            // copying stopped before the end, drop the partial file
            FileManager.deleteFile(outputPath);
            return 4103;
        }

        // Only a file that was new to the folder gets a database row. The insert matching the
        // clone's type returns the id that is stored on the clone.
        if (!dupExsit) {
            int mediaId;
            if (clonedItem.isVideo()) {
                mediaId = MediaDB.insertVideoItem(resolver, clonedItem);
            } else {
                mediaId = MediaDB.insertImageItem(resolver, clonedItem);
            }
            clonedItem.setMediaId(mediaId);
        }

        insertItems.add(srcItem);
        cloneItems.add(clonedItem);
        return 0;
    }
}
