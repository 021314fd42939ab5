/*
 * Holds one burst cluster album and runs at most one each of a loader, a deleter, an appender and
 * a burst editor against it. Each start method returns 5 if its worker field is already set.
 * Otherwise it creates the worker and passes this object as that worker's listener. The worker
 * reports back through the listener methods here, which forward each event to the Callback with
 * this object as the holder. Some of these methods also clear the worker field. The album, the
 * loaded item and the entry mode are shared between these callbacks and the getters, and are read
 * and written under lock. initialize stores the context and callback and then starts a load.
 * uninitialize stops every worker, clears the album and drops every reference.
 */
package com.transsion.aigallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.filesys.PathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds a burst cluster album and runs the load, delete, append and burst edit tasks on it.
 */
public class MediaCluster implements BurstEditor.BurstEditorListener, ClusterAppender.AppendListener,
    ClusterDeleter.DeleteListener, ClusterLoader.LoadListener {
    private static final String TAG = "AiGallery/MediaCluster";

    public interface Callback {
        void onGroupLoaded(MediaCluster holder, int errCode, AlbumSet srcAlbum);
        void onLoadDone(MediaCluster holder, int errCode, AlbumSet srcAlbum);
        void onItemLoaded(MediaCluster holder, int errCode);

        void onDeleteStarted(MediaCluster holder, int totalCnt);
        void onItemProcessed(MediaCluster holder, int errCode, MediaItem item, int index, int totalCnt);
        void onDeleteInterrupted(MediaCluster holder, int errCode, boolean canceled, int lastIndex,
            int totalCnt, ArrayList<MediaItem> deletedList);
        void onDeleteDone(MediaCluster holder, int errCode, boolean canceled, int lastIndex,
            int totalCnt, ArrayList<MediaItem> deletedList);

        void onAppendStarted(MediaCluster holder, int totalCnt);
        void onAppendInterrupted(MediaCluster holder, int errCode, ArrayList<MediaItem> newItemList);
        void onItemAppended(MediaCluster holder, int errCode, MediaAlbum startAlbum,
            MediaItem oldItem, MediaItem newItem, int lastIndex, int totalCnt);
        void onAppendDone(MediaCluster holder, int errCode, int continuel, MediaAlbum startAlbum,
            ArrayList<MediaItem> newItemList);

        void onEditPrepare(MediaCluster holder, int totalCnt);
        void onEditInterrupted(MediaCluster holder, int errCode, int continuel,
            MediaItem newItem, List<MediaItem> deletedList);
        void onBurstEditDone(MediaCluster holder, int errCode, int continuel,
            MediaItem newItem, List<MediaItem> deletedList);
        void onItemDeleted(MediaCluster holder, int errCode, int lastIndex, int totalCnt, MediaItem deletedItem);
        void onItemRenamed(MediaCluster holder, int errCode, int lastIndex, int totalCnt, MediaItem renamedItem);
    }

    private Context context             = null;
    private ContentResolver resolver    = null;
    /**
     * Starts at 65535 and is overwritten with the type reported by each loader callback. It is
     * only written in this class, always under lock.
     */
    private int entryMode           = 65535;
    /**
     * Guards album, loadedItem and entryMode. It is public, so code outside this class can hold
     * the same monitor.
     */
    public final Object lock = new Object();
    private Callback callback = null;
    /**
     * These four listener fields are only stored and returned here, and uninitialize sets them all
     * to null.
     */
    private MediaDataManager.MediaLoadCallback loadListener = null;
    private MediaDataManager.ClusterDeleteCallback deleteListener = null;
    private MediaDataManager.ClusterAppendCallback appendListener = null;
    private MediaDataManager.ClusterBurstEditCallback editListener = null;

    /**
     * Set by onAlbumResolved when a load succeeds, and replaced with a clone by setAlbum.
     */
    private MediaAlbum album = null;
    private MediaItem loadedItem = null;

    /**
     * A non-null worker field means that operation is running. The isAlbumLoading, isDeleting and
     * isAppending checks test exactly this.
     */
    private ClusterLoader loader = null;
    private ClusterDeleter deleter = null;
    private ClusterAppender appender = null;
    private BurstEditor burstEditor = null;

    /**
     * Context, resolver and callback are stored before the load starts, because the load callbacks
     * forward to callback. Returns startAlbumLoad's code, which is 5 if a loader already exists.
     */
    int initialize(Context context, int bucketId, Uri uri, String subBucket, AlbumSet srcAlbum, Callback callback) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<initialize> ==>Enter, bucketId=" + bucketId);
        }

        this.context = context;
        this.resolver = context.getContentResolver();
        this.callback = callback;

        int ret = startAlbumLoad(context, bucketId, uri, subBucket, srcAlbum);
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<initialize> <==Exit");
        }

        return ret;
    }

    int uninitialize() {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<uninitialize> ==>Enter");
        }

        // Each stop method cancels its worker and sets its field to null, so every start method
        // can run again after a later initialize.
        stopAlbumLoad();
        stopAppendToAlbum();
        stopDelete();
        stopBurstEditing();

        loadedItem = null;

        // The old album is cleared through clearAll before its reference is dropped.
        if (album != null) {
            album.clearAll();
            album = null;
        }

        // With context null, startDelete returns 2 until initialize runs again.
        context = null;
        resolver = null;
        callback = null;
        loadListener = null;
        deleteListener = null;
        appendListener = null;
        editListener = null;

        if (AppConfig.isDebug()) {
            Log.d(TAG, "<uninitialize> <==Exit");
        }
        return 0;
    }

    void setLoadListener(MediaDataManager.MediaLoadCallback listener) {
        this.loadListener = listener;
    }

    MediaDataManager.MediaLoadCallback getLoadListener() {
        return this.loadListener;
    }

    void setDeleteListener(MediaDataManager.ClusterDeleteCallback listener) {
        this.deleteListener = listener;
    }

    MediaDataManager.ClusterDeleteCallback getDeleteListener() {
        return this.deleteListener;
    }

    void setAppendListener(MediaDataManager.ClusterAppendCallback listener) {
        this.appendListener = listener;
    }

    MediaDataManager.ClusterAppendCallback getAppendListener() {
        return this.appendListener;
    }

    void setEditListener(MediaDataManager.ClusterBurstEditCallback listener) {
        this.editListener = listener;
    }

    MediaDataManager.ClusterBurstEditCallback getEditListener() {
        return this.editListener;
    }

    // get some information
    MediaItem getLoadedItem() {
        synchronized (lock) {
            return loadedItem;
        }
    }

    /**
     * Returns the album item taken under the lock, or null when no album is held.
     */
    AlbumItem getAlbumSnapshot() {
        AlbumItem item = null;
        synchronized (lock) {
            if (album != null) {
                item = album.getAlbumItem(null);
            }
        }
        return item;
    }

    /**
     * Returns 0 when no album is held.
     */
    int getBucketId() {
        int bucketId = 0;
        synchronized (lock) {
            if (album != null) {
                bucketId = album.getBucketId();
            }
        }
        return bucketId;
    }

    /**
     * Returns an empty string when no album is held.
     */
    String getAlbumName() {
        String name = "";
        synchronized (lock) {
            if (album != null) {
                name = album.getName();
            }
        }
        return name;
    }

    /**
     * True only when an album is held and its type equals 4.
     */
    boolean isAlbumReady() {
        if (album == null) {
            return false;
        }
        return (album.getType() == 4) ? true : false;
    }

    // burst group operations
    void setAlbum(MediaAlbum mediaAlbum) {
        // The first album is simply cloned. Later albums are cloned, and the selection is copied
        // from the old album before clearAll runs on it, so the copy reads the old selection
        // state. The new album then refreshes its selection.
        synchronized (lock) {
            if (album == null) {
                album = mediaAlbum.cloneAlbum();
            } else {
                MediaAlbum newAlbum = mediaAlbum.cloneAlbum();
                newAlbum.syncSelectionFrom(album);

                album.clearAll();
                album = newAlbum;
                album.refreshSelection();
            }
        }
    }

    /**
     * Does nothing when no album is held.
     */
    void updateItem(MediaItem item) {
        synchronized (lock) {
            if (album != null) {
                album.updateBurstItemHead(item);
            }
        }
    }

    /**
     * Removes the item from the album and returns removeMediaItem's result, or 12 when no album is
     * held.
     */
    int getItemIndex(MediaItem itemInfo) {
        synchronized (lock) {
            if (album != null) {
                return album.removeMediaItem(itemInfo);
            } else {
                return 12;
            }
        }
    }

    /**
     * Adds the item to the album and returns addMediaItem's result, or 12 when no album is held.
     */
    int getItemPosition(MediaItem itemInfo) {
        synchronized (lock) {
            if (album != null) {
                return album.addMediaItem(itemInfo);
            } else {
                return 12;
            }
        }
    }

    // album release control
    void releaseAlbum() {
        // The reference stays set after clearAll, so the getters and isAlbumReady still see this
        // album.
        if (album != null) {
            album.clearAll();
        }
    }

    // Load operations
    int startAlbumLoad(Context context, int bucketId, Uri uri, String subBucket, AlbumSet srcAlbum) {
        // Only one load at a time. loader stays set until onLoadFinished or stopAlbumLoad clears
        // it, so a second call before then returns 5.
        if (loader != null) {
            Log.e(TAG, "<startAlbumLoad> [ERROR] loading is ongoing");
            return 5;
        }

        loader = new ClusterLoader();
        return  loader.startLoad(context, bucketId, uri, subBucket, srcAlbum, this);
    }

    /**
     * Returns 0 when nothing is loading; otherwise it returns the loader's cancel result and
     * clears the field.
     */
    int stopAlbumLoad() {
        int ret = 0;

        if (loader != null) {
            ret = loader.cancel();
            loader = null;
        }

        return ret;
    }

    boolean isAlbumLoading() {
        return (loader != null);
    }

    @Override
    public void onAlbumResolved(int errCode, int type, MediaAlbum createdAlbum) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onClusterAlbumCreated> errCode=" + errCode);
        }

        // Only a zero errCode replaces the album and entry mode; on any other code both keep their
        // previous values.
        if (errCode == 0) {
            synchronized (lock) {
                entryMode = type;
                album = createdAlbum;
            }
        }
    }

    @Override
    public void onBatchLoaded(int errCode, int type, AlbumSet srcAlbum) {
        if (AppConfig.isDebug()) {
            if (album != null) {
                Log.d(TAG, "<onClusterLoadGropup> errCode=" + errCode + ", itemCnt=" + album.getAllItemCount());
            } else {
                Log.d(TAG, "<onClusterLoadGropup> errCode=" + errCode);
            }
        }

        // The type is recorded whatever errCode is, and the batch is forwarded as onGroupLoaded.
        synchronized (lock) {
            entryMode = type;
        }

        if (callback != null) {
            callback.onGroupLoaded(this, errCode, srcAlbum);
        }
    }

    @Override
    public void onLoadFinished(int errCode, int type, AlbumSet srcAlbum) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onClusterLoadDone> errCode=" + errCode + ", entryMode=" + type);
        }

        // The loader is cleared before the callback runs, so inside onLoadDone isAlbumLoading is
        // already false and a new load can start.
        stopAlbumLoad();

        synchronized (lock) {
            entryMode = type;
        }

        if (callback != null) {
            callback.onLoadDone(this, errCode, srcAlbum);
        }
    }

    @Override
    public void onItemResolved(int errCode, int type, MediaItem item) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onClusterItemLoaded> errCode=" + errCode + ", entryMode=" + type);
        }

        // The item and type are stored even when errCode is nonzero, and then onItemLoaded is
        // forwarded.
        synchronized (lock) {
            entryMode = type;
            loadedItem = item;
        }

        if (callback != null) {
            callback.onItemLoaded(this, errCode);
        }
    }

    @Override
    public void onItemLoaded(int errCode, int type, MediaItem item) {
        AppConfig.isDebug();

        // On success, a new MediaItem built from the loaded one is inserted into the album under
        // the lock; on failure nothing changes.
        if (errCode == 0) {
            synchronized (lock) {
                entryMode = type;
                MediaItem fstItemInfo = new MediaItem(item);
                AlbumSet.insertItemToAlbum(null, album, fstItemInfo);
            }
        }
    }

    // Delete operations
    int startDelete(List<MediaItem> deleteList) {
        // Checks run in this order: an empty list returns 2, a running deleter returns 5, and a
        // missing context returns 2. For example, a call after uninitialize with a non-empty list
        // returns 2.
        if (deleteList.size() <= 0) {
            Log.e(TAG, "<startDelete> [ERROR] no delete items");
            return 2;
        }

        if (deleter != null) {
            Log.e(TAG, "<startDelete> [ERROR] deleting is ongoing");
            return 5;
        }
        if (context == null) {
            Log.e(TAG, "<startDelete> [ERROR] bad status, context is null");
            return 2;
        }

        deleter = new ClusterDeleter();
        PathUtils.checkNotNull(deleter);
        return deleter.startDeleteItems(context, deleteList, this);
    }

    /**
     * Returns 0 when no delete is running; otherwise it returns the deleter's cancel result and
     * clears the field.
     */
    int stopDelete() {
        int ret = 0;

        if (deleter != null) {
            ret = deleter.cancel();
            deleter = null;
        }

        return ret;
    }

    boolean isDeleting() {
        return (deleter != null);
    }

    /**
     * The start and per-item delete events are forwarded unchanged, with this object added as the
     * holder.
     */
    @Override
    public void onDeleteStarted(int totalCnt) {
        if (callback != null) {
            callback.onDeleteStarted(this, totalCnt);
        }
    }

    @Override
    public void onItemProcessed(int errCode, MediaItem item, int index, int totalCnt) {
        if (callback != null) {
            callback.onItemProcessed(this, errCode, item, index, totalCnt);
        }
    }

    @Override
    public void onDeleteAborted(int errCode, boolean canceled, int index, int totalCnt, ArrayList<MediaItem> deletedList) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onDeleteInterrupt> total=" + totalCnt + ", deletedCnt=" + deletedList.size());
        }

        // The deleter is cleared before the interrupt is forwarded, so the callback sees
        // isDeleting as false.
        stopDelete();
        if (callback != null) {
            callback.onDeleteInterrupted(this, errCode, canceled, index, totalCnt, deletedList);
        }
    }

    @Override
    public void onDeleteFinished(int errCode, boolean canceled, int index, int totalCnt, ArrayList<MediaItem> deletedList) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onDeleteDone> total=" + totalCnt + ", deletedCnt=" + deletedList.size());
        }

        // The same clearing happens on completion, so a new delete can be started from within
        // onDeleteDone.
        stopDelete();
        if (callback != null) {
            callback.onDeleteDone(this, errCode, canceled, index, totalCnt, deletedList);
        }
    }

    // append operations
    public int startAppendToAlbum(MediaAlbum targetAlbum, List<MediaItem> appendList) {
        // A null or empty list returns 2 and a running appender returns 5. There is no context
        // check here, unlike startDelete.
        if (appendList == null || appendList.size() <= 0) {
            Log.e(TAG, "<startAppendToAlbum> [ERROR] no append items");
            return 2;
        }
        if (appender != null) {
            Log.e(TAG, "<startAppendToAlbum> [ERROR] copying is ongoing");
            return 5;
        }
        appender = new ClusterAppender();
        PathUtils.checkNotNull(appender);
        if (AppConfig.isDebug()) {
            Log.d(TAG, String.format(Locale.getDefault(),
                "<startAppendToAlbum> targetAlbum=%d, appendListCnt=%d", targetAlbum.getBucketId(), appendList.size()));
        }

        return appender.startAppend(context, targetAlbum, appendList, this);
    }

    /**
     * Returns 0 when nothing is appending; otherwise it returns the appender's cancel result and
     * clears the field.
     */
    public int stopAppendToAlbum() {
        int ret = 0;

        if (appender != null) {
            ret = appender.cancel();
            appender = null;

            if (AppConfig.isDebug()) {
                Log.d(TAG, "<stopAppendToAlbum> appending stopped!");
            }
        }
        return ret;
    }

    public boolean isAppending() {
        return (appender != null);
    }

    @Override
    public void onStart(int totalCnt) {
        if (callback != null) {
            callback.onAppendStarted(this, totalCnt);
        }
    }

    /**
     * The debug text names both file paths only when the source and new items are both non-null;
     * the event is always forwarded as is.
     */
    @Override
    public void onItemAppended(int errCode, MediaAlbum targetAlbum, MediaItem itemSrc, MediaItem itemNew, int lastIndex, int totalCnt) {
        if (AppConfig.isDebug()) {
            String log = (itemSrc != null && itemNew != null) ? String.format(Locale.getDefault(),
                "<onItemAppended> copyed file: %s --> %s , errCode=0x%x, index=%d, total=%d",
                    itemSrc.getFilePath(), itemNew.getFilePath(), errCode, lastIndex, totalCnt)
                : String.format(Locale.getDefault(), "<onItemAppended> copyed none "
                + ", errCode=0x%x, index=%d, total=%d", errCode, lastIndex, totalCnt);
            Log.d(TAG, log);
        }

        if (callback != null) {
            callback.onItemAppended(this, errCode, targetAlbum, itemSrc, itemNew, lastIndex, totalCnt);
        }
    }

    @Override
    public void onInterrupted(int errCode, ArrayList<MediaItem> appendList) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onAppendInterrupt> newItemCnt=" + appendList.size());
        }
        if (callback != null) {
            callback.onAppendInterrupted(this, errCode, appendList);
        }
    }

    @Override
    public void onFinished(int errCode, int index, MediaAlbum targetAlbum, ArrayList<MediaItem> appendList) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onAppendDone> total=" + index + ", appendCnt=" + appendList.size());
        }
        // The appender is cleared before onAppendDone is forwarded, with the finishing index
        // passed through as the continuel argument.
        stopAppendToAlbum();

        if (callback != null) {
            callback.onAppendDone(this, errCode, index, targetAlbum, appendList);
        }
    }

    // burst edit operations
    public int startBurstEditing(MediaItem burstItem, SparseArray<MediaItem> reserveList) {
        // A null or empty reserve list returns 2 and a running editor returns 5.
        if (reserveList == null || reserveList.size() <= 0) {
            Log.e(TAG, "<startBurstEditing> [ERROR] no reserve items");
            return 2;
        }
        if (burstEditor != null) {
            Log.e(TAG, "<startBurstEditing> [ERROR] editing is ongoing");
            return 5;
        }
        burstEditor = new BurstEditor();
        PathUtils.checkNotNull(burstEditor);
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<startBurstEditing> start editing");
        }

        return burstEditor.startRun(context, burstItem, reserveList, this);
    }

    /**
     * Returns 0 when no edit is running; otherwise it returns the editor's stopRun result and
     * clears the field.
     */
    public int stopBurstEditing() {
        int ret = 0;

        if (burstEditor != null) {
            ret = burstEditor.stopRun();
            burstEditor = null;

            if (AppConfig.isDebug()) {
                Log.d(TAG, "<startBurstEditing> editing stopped!");
            }
        }
        return ret;
    }

    /**
     * The prepare, item deleted and item renamed events are forwarded unchanged, with this object
     * added as the holder.
     */
    @Override
    public void onPrepare(int total) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onEditingPrepare> total=" + total);
        }
        if (callback != null) {
            callback.onEditPrepare(this, total);
        }
    }

    @Override
    public void onItemDeleted(int errCode, int index, int total, MediaItem oldItem) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onEditingItemDeleted> errCode=" + errCode + ", deletedItem=" + oldItem.getFilePath());
        }

        if (callback != null) {
            callback.onItemDeleted(this, errCode, index, total, oldItem);
        }
    }

    @Override
    public void onItemRenamed(int errCode, int index, int total, MediaItem newItem) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onEditingItemRenamed> errCode=" + errCode + ", renamedItem=" + newItem.getFilePath());
        }

        if (callback != null) {
            callback.onItemRenamed(this, errCode, index, total, newItem);
        }
    }

    @Override
    public void onEditInterrupted(int errCode, int total, MediaItem newItem, List<MediaItem> oldList) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onEditingInterrupt> errCode=" + errCode + ", remainCnt=" + newItem.getCluster().size()
                + ", newItemCnt=" + oldList.size());
        }

        if (callback != null) {
            callback.onEditInterrupted(this, errCode, total, newItem, oldList);
        }
    }

    @Override
    public void onBurstEditDone(int errCode, int total, MediaItem newItem, List<MediaItem> oldList) {
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<onEditingDone> errCode=" + errCode + ", remainCnt=" + newItem.getCluster().size()
                + ", newItemCnt=" + oldList.size());
        }

        if (callback != null) {
            callback.onBurstEditDone(this, errCode, total, newItem, oldList);
        }
    }

    // album item selection
    public int selectItem(MediaItem itemInfo) {
        synchronized (lock) {
            if (album == null) {
                return 5;
            }

            return album.selectMediaItem(itemInfo);
        }
    }

    public int unselectItem(MediaItem itemInfo) {
        synchronized (lock) {
            if (album == null) {
                return 5;
            }

            return album.unselectMediaItem(itemInfo);
        }
    }

    /**
     * Returns 0 after selecting every item, or 5 when no album is held.
     */
    public int selectAlbum() {
        synchronized (lock) {
            if (album == null) {
                return 5;
            }
            album.selectAll();
        }
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<selectAlbum>");
        }
        return 0;
    }

    public int unselectAlbum() {
        synchronized (lock) {
            if (album == null) {
                return 5;
            }
            album.unselectAll();
        }
        if (AppConfig.isDebug()) {
            Log.d(TAG, "<unselectAlbum>");
        }

        return 0;
    }

    /**
     * False when no album is held; otherwise it reports whether the album has everything selected.
     */
    public boolean isAlbumSelected() {
        synchronized (lock) {
            if (album == null) {
                return false;
            }

            return album.isAllSelected();
        }
    }

    /**
     * Always returns a new list, which is empty when no album is held. The list is filled under
     * the lock, so callers can read it without holding lock.
     */
    public ArrayList<MediaItem> getSelectedItems() {
        ArrayList<MediaItem> selectList = new ArrayList<>();
        synchronized (lock) {
            if (album == null) {
                return selectList;
            }
            album.selectFromList(selectList);
        }
        return selectList;
    }
}
