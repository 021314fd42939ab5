/*
 * Keeps one in-memory AlbumSet of albums and media items, shared with every open MediaCluster and
 * MediaPicker, and keeps it in step with database reloads and with album delete, append and
 * burst-edit tasks. Background tasks report back through the listener interfaces this class
 * implements: each callback first merges its result into mediaSet under the static lock, then
 * posts a Message so the matching client callback runs later in onMessage on the handler's thread.
 * initialize must run before anything else, because it builds the first AlbumSet and the handler
 * and then starts the DbReloader whose result replaces mediaSet. Opening a cluster or picker
 * registers content observers that mark the reloader dirty on image or video changes. Task starts
 * call notifyDataChanged and task ends call notifyDataChangedAsync, which set the reloader's
 * reload-valid flag to false and true.
 */
package com.transsion.aigallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The class is its own listener for ClusterDeleter, ClusterAppender, DbReloader, each MediaCluster
 * and each MediaPicker, so all background progress passes through the overrides below before
 * reaching a client interface. Several callback names are overloaded by parameter list, for
 * example onItemProcessed with and without a leading MediaCluster; the cluster forms post
 * MSGID_CLUSTER_* messages and the others post MSGID_ALBUM_* messages.
 */
public class MediaDataManager implements MediaCluster.Callback, MediaPicker.MediaPickerListener,
        ClusterDeleter.DeleteListener, ClusterAppender.AppendListener, DbReloader.ReloadListener {

    /**
     * Supplied to initialize and required there. onDataChanged is invoked from onMessage after
     * reloads and after the data-change, append-done, delete-done and burst-edit messages;
     * onGlobalLoadDone is invoked at most once per instance, guarded by globalDataLoaded.
     */
    public interface DataChangeCallback {
        // called when the global data (data in memory) is loaded.
        // 全部加载完成
        void onGlobalLoadDone();
        // called when the global data is updated.
        // 数据刷新
        void onDataChanged();
    }
    /**
     * Attached to a cluster in enterMediaCluster and read back with getLoadListener when each
     * cluster load message is handled, so every call on it runs on the handler's thread.
     */
    public interface MediaLoadCallback {
        // called when a bunch of images are loaded from DB.
        // 当从数据库加载大批图像时调用。
        void onLoadGroup(int errCode);
        void onLoadItem(int errCode);
        // called when media-cluster is loading done.
        // 媒体集群加载完成后
        void onLoadDone(int errCode);
    }
    /**
     * Serves two paths: a whole user-album delete keeps it in the deleteCallback field, while a
     * cluster delete stores it on the cluster itself. In both paths onMessage passes 0 as the
     * albumId of onItemDeleted.
     */
    public interface ClusterDeleteCallback {
        void onPrepare(int totalCnt);
        void onDone(int errCode, int completeCnt);
        // called each time a file is deleted (successful or fail).
        // 每当文件被删除时调用（成功或失败）。
        void onItemDeleted(int albumId, int errCode, int deleteCnt);
    }
    /**
     * In onDone the second value is the number of items that were not appended, computed as
     * totalCnt minus the appended count, and the error code becomes 12 whenever these counts
     * differ; for example 5 requested and 3 appended gives onDone(12, 2).
     */
    public interface ClusterAppendCallback {
        void onPrepare(int totalCnt);
        void onDone(int errCode, int completeCnt);
        /**
         * From the whole-album path the three values arrive as 0, the appended count and the
         * total; from the cluster path they arrive as 0, the error code and the appended count,
         * because the two paths fill arg1 and arg2 differently before onMessage reads them.
         */
        void onItemAppended(int errCode, int appendCnt, int totalCnt);
    }
    /**
     * Stored on the cluster with setEditListener and read back with getEditListener. The
     * burst-edit done message never sets arg2, so onDone receives 0 as its count.
     */
    public interface ClusterBurstEditCallback {
        void onPrepare(int totalCnt);
        void onDone(int errCode, int completeCnt);
        void onItemDeleted(int albumId, int errCode, int deleteCnt);
        void onItemRenamed(int albumId, int errCode, int renameCnt);
    }
    /**
     * Attached to a picker with setAlbumObserver in enterMediaPicker and read back with
     * getAlbumObserver when the picker's load messages are handled.
     */
    public interface PickerLoadCallback {
        void onLoadGroup(int errCode);
        void onLoadDone(int errCode);
    }

    private static final String TAG = "AiGallery/MediaDataMgr";

    /**
     * Held around reads and writes of mediaSet, clusters and pickers in the methods here. Being
     * public and static it is a single monitor for all instances of this class and for any outside
     * caller that synchronizes on it.
     */
    public static final Object lock = new Object();

    /**
     * Returned by enterMediaPicker in place of a picker id when context has not been set by
     * initialize.
     */
    private static final int DATABASE_NOT_READY = 0;

    /**
     * Message ids fall into groups: 0x10xx for whole-album delete and append, 0x20xx for cluster
     * tasks, 0x21xx for picker loads and 0x30xx for reload and data change. They only need to be
     * distinct, since onMessage switches on msg.what.
     */
    private static final int MSGID_ALBUM_DELETE_PREPARE = 0x1001;
    private static final int MSGID_ALBUM_DELETE_ONEITEM = 0x1002;
    private static final int MSGID_ALBUM_DELETE_DATACHG = 0x1003;
    private static final int MSGID_ALBUM_DELETE_DONE    = 0x1004;

    private static final int MSGID_ALBUM_APPEND_PREPARE = 0x1005;
    private static final int MSGID_ALBUM_APPEND_ONEITEM = 0x1006;
    private static final int MSGID_ALBUM_APPEND_DATACHG = 0x1007;
    private static final int MSGID_ALBUM_APPEND_DONE    = 0x1008;

    private static final int MSGID_CLUSTER_LOAD_ITEM     = 0x2001;
    private static final int MSGID_CLUSTER_LOAD_GROUP    = 0x2002;
    private static final int MSGID_CLUSTER_LOAD_DONE     = 0x2003;
    private static final int MSGID_CLUSTER_DELETE_PREPARE = 0x2004;
    private static final int MSGID_CLUSTER_DELETE_ONITEM  = 0x2005;
    private static final int MSGID_CLUSTER_DELETE_DATACHG = 0x2006;
    private static final int MSGID_CLUSTER_DELETE_DONE    = 0x2007;
    private static final int MSGID_CLUSTER_APPEND_PREPARE = 0x2008;
    private static final int MSGID_CLUSTER_APPEND_ONITEM   = 0x2009;
    private static final int MSGID_CLUSTER_APPEND_DATACHG = 0x200A;
    private static final int MSGID_CLUSTER_APPEND_DONE   = 0x200B;
    private static final int MSGID_CLUSTER_BURSTEDIT_PREPARE = 0x200C;
    private static final int MSGID_CLUSTER_BURSTEDIT_DELETEITEM = 0x200D;
    private static final int MSGID_CLUSTER_BURSTEDIT_RENAMEITEM = 0x200E;
    private static final int MSGID_CLUSTER_BURSTEDIT_DATACHG = 0x200F;
    private static final int MSGID_CLUSTER_BURSTEDIT_DONE = 0x2010;

    private static final int MSGID_GALLERY_LOAD_GROUP = 0x2100;
    private static final int MSGID_GALLERY_LOAD_DONE = 0x2101;

    private static final int MSGID_DBRELOAD_DONE = 0x3002;
    private static final int MSGID_DATA_CHANGED = 0x3003;

    /**
     * Static, so the handler made by the latest initialize serves every instance. Each task
     * callback checks it for null, so any event reported before initialize is dropped instead of
     * posted.
     */
    private static Handler  handler = null;

    private Context         context = null;
    private ContentResolver contentResolver = null;
    private DataChangeCallback dataChangeCallback = null;

    private ContentObserver imageObserver;
    private ContentObserver videoObserver;

    /**
     * The global album set. updateGlobalData adopts the reported set object itself,
     * updateGlobalDataWithReplace adopts a copy, and the delete, append, burst-edit and move
     * updates edit it in place.
     */
    private AlbumSet mediaSet = null;
    /**
     * Stays false until a cluster's load-done message finds at least one item in mediaSet; nothing
     * here resets it, so onGlobalLoadDone is sent once per instance.
     */
    private boolean  globalDataLoaded = false;

    /**
     * Open clusters, added in enterMediaCluster and removed in exitMediaCluster; every global
     * update walks this list to re-point or update them. 64 is only the initial capacity.
     */
    private ArrayList<MediaCluster> clusters = new ArrayList<>(64);
    /**
     * Open pickers keyed by the random id handed out by enterMediaPicker; callers pass that id
     * back to the picker methods below.
     */
    private SparseArray<MediaPicker> pickers = new SparseArray<>();
    /**
     * Created in initialize and pruned against mediaSet's items by updateAddress after the full,
     * replace and delete updates.
     */
    private AddressCache addressCache = null;

    /**
     * The handler is created before startDbReload, so the reloader's completion finds a non-null
     * handler and its MSGID_DBRELOAD_DONE is posted rather than dropped. The method always returns
     * 0; failures surface through checkNotNull.
     */
    public int initialize(Context context, DataChangeCallback callback) {
        if (AppConfig.isDebug())
            Log.d(TAG, "<initialize> ==>Enter");

        // 初始化 MediaDataManager
        this.context = context;
        contentResolver = this.context.getContentResolver();
        this.dataChangeCallback = callback;
        PathUtils.checkNotNull(contentResolver);
        PathUtils.checkNotNull(dataChangeCallback);

        mediaSet = new AlbumSet(context);
        PathUtils.checkNotNull(mediaSet);

        // Handler(Callback) binds to the Looper of the calling thread, so initialize must run on a
        // thread that has one, and onMessage with every client callback it triggers runs on that
        // thread. Returning true marks each message as handled.
        handler = new Handler(msg -> {
            onMessage(msg);
            return true;
        });

        addressCache = new AddressCache(context);
        // startDbReload does nothing when a reloader already exists, so calling initialize again
        // keeps the first reloader.
        startDbReload();

        if (AppConfig.isDebug())
            Log.d(TAG, "<initialize> <==Exit");
        return 0;
    }


    /**
     * Checks in order the whole-album append and delete tasks, then clusters that are loading,
     * deleting or appending, then pickers that are loading, and returns true at the first one
     * found.
     */
    public boolean isAnyBgTaskOngoing() {
        if (isAppendingAlbum() || isDeletingAlbum()) {
            return true;
        }
        else if (hasBusyCluster()) {
            Log.d(TAG, "<isAnyBgtaskOngoing> cluster task is ongoing...");
            return true;
        }
        else if (isAnyPickerBusy()) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * The albums are collected under the lock into a new list made by this call, so the caller
     * holds a list no other code here keeps. Timing is logged only in debug builds.
     */
    public ArrayList<AlbumItem> getAlbumList(MediaItem.MediaItemFilter filter) {
        // 获取存储设备上所有相册的信息
        ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
        if (AppConfig.isDebug())
            Log.d(TAG, "<getAlbumList> ==>Enter");

        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            mediaSet.collectAlbumInfos(filter, albums);
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, "<getAlbumList> <==Exit, costTime=" + (stamp2-stamp1) + ", albumCount=" + albums.size());

        return albums;
    }

    /**
     * Same flow as getAlbumList, but the set's collectAlbumInfosExcluding is given the albumType
     * so it decides which albums to leave out.
     */
    public ArrayList<AlbumItem> getAlbumListByType(int albumType, MediaItem.MediaItemFilter filter) {
        ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
        if (AppConfig.isDebug())
            Log.d(TAG, "<getAlbumList2> ==>Enter");

        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            mediaSet.collectAlbumInfosExcluding(albumType, filter, albums);
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, "<getAlbumList2> <==Exit, costTime=" + (stamp2-stamp1) + ", albumCount=" + albums.size());

        return albums;
    }

    /**
     * Same flow again, delegating to collectOtherAlbumInfos with the given albumType and filter.
     */
    public ArrayList<AlbumItem> getOtherAlbumList(int albumType, MediaItem.MediaItemFilter filter) {
        // 获取其他相册的信息
        ArrayList<AlbumItem> albums = new ArrayList<>();
        if (AppConfig.isDebug())
            Log.d(TAG, "<getOtherAlbumList2> ==>Enter");

        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            mediaSet.collectOtherAlbumInfos(albumType, filter, albums);
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, "<getOtherAlbumList2> <==Exit, costTime=" + (stamp2-stamp1) + ", albumCount=" + albums.size());

        return albums;
    }

    /**
     * Returns the code from updateGlobalDataWithMoveAlbumToPrimary, which may be a picker's result
     * rather than the set's; see that method.
     */
    public int moveAlbumToPrimary(int moveBucketId) {
        return updateGlobalDataWithMoveAlbumToPrimary(moveBucketId);
    }

    public int moveAlbumToOther(int moveBucketId) {
        return updateGlobalDataWithMoveAlbumToOther(moveBucketId);
    }


    /**
     * Returns 2 for a null or invalid name and 4098 when a user album already has that name,
     * writing 0 into newBucketIdOut[0] in that case. Otherwise the set's createUserAlbum fills
     * newBucketIdOut and its code is returned. newBucketIdOut needs at least one slot on every
     * path past validation.
     */
    public int createUserAlbum(String newAlbumName, int[] newBucketIdOut) {
        if (newAlbumName == null || !isValidAlbumName(newAlbumName)) {
            Log.e(TAG, "<createUserAlbum> [ERROR] invalid album name " + newAlbumName);
            return 2;
        }
        if (mediaSet.hasUserAlbumNamed(newAlbumName)) {
            Log.e(TAG, "<createUserAlbum> album name exist, name=" + newAlbumName);
            newBucketIdOut[0] = 0;
            return 4098;
        }

        int errCode;
        synchronized (lock) {
            errCode = mediaSet.createUserAlbum(newAlbumName, newBucketIdOut);
        }
        if (AppConfig.isDebug())
            Log.d(TAG, "<createUserAlbum> albumName=" + newAlbumName + ", bucketId=" + newBucketIdOut[0]);
        return errCode;
    }

    /**
     * Uses the same checks and codes as createUserAlbum, 2 for a bad name and 4098 for a name
     * already taken; otherwise the set's rename code for oldBucketId is returned.
     */
    public int renameUserAlbum(int oldBucketId, String newAlbumName) {
        if (newAlbumName == null || !isValidAlbumName(newAlbumName)) {
            Log.e(TAG, "<renameUserAlbum> [ERROR] invalid album name " + newAlbumName);
            return 2;
        }
        if (mediaSet.hasUserAlbumNamed(newAlbumName)) {
            Log.e(TAG, "<renameUserAlbum> album namae exist, name=" + newAlbumName);
            return 4098;
        }

        int errCode;
        synchronized (lock) {
            errCode = mediaSet.renameUserAlbum(oldBucketId, newAlbumName);
        }
        if (AppConfig.isDebug())
            Log.d(TAG, "<renameUserAlbum> newName=" + newAlbumName + ", res=" + errCode);
        return errCode;
    }

    /**
     * Delegates to the set under the lock and returns its code unchanged.
     */
    public int topOrderAlbum(int bucketId) {
        int errCode;
        synchronized (lock) {
            errCode = mediaSet.topOrderAlbum(bucketId);
        }
        if (AppConfig.isDebug())
            Log.d(TAG, "<topOrderAlbum> bucketId=" + bucketId + ", res=" + errCode);
        return errCode;
    }

    /**
     * Rejects null or empty names, names holding any of / \ : * ? " < > | or a tab, and names
     * equal to "." or ".." or ending in a dot. For example "a.b" passes while "a." and "a/b" fail.
     */
    private boolean isValidAlbumName(String newAlbumName) {
        if (newAlbumName == null || newAlbumName.length() <= 0) {
            return false;
        }
        // String.matches tests the whole string, so the leading and trailing .* turn it into a
        // "contains any of" test; the four backslashes in the literal become one escaped backslash
        // inside the regex class.
        String charsNone = ".*[/\\\\:*?\"<>|\t].*";
        if (newAlbumName.matches(charsNone)) {
            return false;
        }
        if (newAlbumName.equals(".") || newAlbumName.equals("..") || newAlbumName.endsWith(".")) {
            return false;
        }
        return true;
    }

    /**
     * Non-null from startDeleteUserAlbum until finishDeleteAlbum; it backs isDeletingAlbum and
     * blocks a second whole-album delete.
     */
    private ClusterDeleter deleteTask;
    private ClusterDeleteCallback deleteCallback;

    /**
     * Returns 2 when no album has deleteBucketId, 3 when the album's type is not 1 and 5 when a
     * delete task already exists. The callback is stored and notifyDataChanged runs before the
     * deleter starts, so progress can reach deleteCallback from the first report; the deleter's
     * start code is returned.
     */
    public int startDeleteUserAlbum(int deleteBucketId, ClusterDeleteCallback callback) {
        MediaAlbum deleteAlbum = mediaSet.findAlbum(deleteBucketId);
        if (deleteAlbum == null) {
            Log.e(TAG, "<startDeleteUserAlbum> [ERROR] not found the album");
            return 2;
        }
        if (deleteAlbum.getType() != 1) {
            Log.e(TAG, "<startDeleteUserAlbum> [ERROR] cannot delete non-user album");
            return 3;
        }
        if (deleteTask != null) {
            Log.e(TAG, "<startDeleteAlbum> [ERROR] deleting is ongoing");
            return 5;
        }
        deleteCallback = callback;
        deleteTask = new ClusterDeleter();
        PathUtils.checkNotNull(deleteTask);
        notifyDataChanged();
        return deleteTask.startDeleteAlbum(context, deleteAlbum, this);
    }

    /**
     * Can be called with no task, in which case it returns 0. onMessage calls it after
     * deleteCallback.onDone, so the callback is cleared only once the client has seen the result.
     */
    public int finishDeleteAlbum() {
        int errCode = 0;
        if (deleteTask != null) {
            errCode = deleteTask.cancel();
            deleteTask = null;
        }
        deleteCallback = null;
        notifyDataChangedAsync();
        return errCode;
    }

    public boolean isDeletingAlbum() {
        return deleteTask != null;
    }

    /**
     * Carries totalCnt in arg2 so onMessage can hand it to deleteCallback.onPrepare on the
     * handler's thread.
     */
    @Override
    public void onDeleteStarted(int totalCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_ALBUM_DELETE_PREPARE;
            msg.arg1 = 0;
            msg.arg2 = totalCnt;
            handler.sendMessage(msg);
        }
    }

    /**
     * The album id and item are ignored; only the error code and running deleted count travel in
     * arg1 and arg2.
     */
    @Override
    public void onItemProcessed(int dummyAlbumId, MediaItem dummyItem, int errCode, int deletedCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_ALBUM_DELETE_ONEITEM;
            msg.arg1 = errCode;
            msg.arg2 = deletedCnt;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onDeleteAborted(int dummyAlbumId, boolean canceled, int deleteBucketId, int completeCnt, ArrayList<MediaItem> deletedList) {
        // An aborted album delete only updates the data; MSGID_ALBUM_DELETE_DONE is posted on a
        // normal end, from onDeleteFinished.
        if (!canceled) {
            updateGlobalDataWithDelete(deleteBucketId, deletedList);
        }
    }

    /**
     * The global set is updated before MSGID_ALBUM_DELETE_DONE is posted, so by the time
     * onDataChanged and onDone run the deletion is already in mediaSet. A canceled run changes
     * nothing but still posts the done message.
     */
    @Override
    public void onDeleteFinished(int errCode, boolean canceled, int deleteBucketId, int completeCnt, ArrayList<MediaItem> deletedList) {
        if (!canceled) {
            if (errCode == 4109 || errCode == 4108) {
                updateGlobalDataWithDelete(0, deletedList);
            }
            else {
                updateGlobalDataWithDelete(deleteBucketId, deletedList);
            }
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_ALBUM_DELETE_DONE;
            msg.arg1 = errCode;
            handler.sendMessage(msg);
        }
    }


    /**
     * Non-null from startAlbumAppend until finishAlbumAppend; it backs isAppendingAlbum and blocks
     * a second whole-album append.
     */
    private ClusterAppender appendTask;
    private ClusterAppendCallback appendCallback;

    /**
     * Returns 2 for a null or empty list or an unknown album and 5 while another append task
     * exists; otherwise it returns the appender's start code, with the callback stored before the
     * appender starts.
     */
    public int startAlbumAppend(int appendBucketId, List<MediaItem> appendList, ClusterAppendCallback callback) {
        if (appendList == null || appendList.size() <= 0) {
            Log.e(TAG, "<startAlbumAppend> [ERROR] no append items");
            return 2;
        }
        MediaAlbum appendAlbum = mediaSet.findAlbum(appendBucketId);
        if (appendAlbum == null) {
            Log.e(TAG, "<startAlbumAppend> [ERROR] not found the album " + appendBucketId);
            return 2;
        }
        if (appendTask != null) {
            Log.e(TAG, "<startAlbumAppend> [ERROR] appending is ongoing");
            return 5;
        }

        appendTask = new ClusterAppender();
        PathUtils.checkNotNull(appendTask);
        appendCallback = callback;
        return appendTask.startAppend(context, appendAlbum, appendList, this);
    }

    /**
     * Like finishDeleteAlbum, safe to call with no task, returning 0; onMessage calls it after
     * appendCallback.onDone.
     */
    public int finishAlbumAppend() {
        int errCode = 0;
        if (appendTask != null) {
            errCode = appendTask.cancel();
            appendTask = null;
        }
        appendCallback = null;
        return errCode;
    }

    public boolean isAppendingAlbum() {
        return appendTask != null;
    }

    /**
     * totalMediaCnt travels in arg2 and reaches appendCallback.onPrepare.
     */
    @Override
    public void onStart(int totalMediaCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_ALBUM_APPEND_PREPARE;
            msg.arg1 = 0;
            msg.arg2 = totalMediaCnt;
            handler.sendMessage(msg);
        }
    }

    /**
     * Unlike the delete path, arg1 holds the appended count and arg2 the total, not an error code;
     * the album and item arguments are not used.
     */
    @Override
    public void onItemAppended(int errCode, MediaAlbum dummyItem1, MediaItem dummyItem2, MediaItem dummyItem3, int appendedCnt, int totalCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_ALBUM_APPEND_ONEITEM;
            msg.arg1 = appendedCnt;
            msg.arg2 = totalCnt;
            handler.sendMessage(msg);
        }
    }

    /**
     * Merges whatever was appended so far and posts MSGID_ALBUM_APPEND_DATACHG so clients refresh;
     * the task stays set until the done message.
     */
    @Override
    public void onInterrupted(int errCode, ArrayList<MediaItem> appendedList) {
        updateGlobalDataWithAppend(appendedList);
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_ALBUM_APPEND_DATACHG;
            handler.sendMessage(msg);
        }
    }

    /**
     * The error code is kept only when every item was appended. Example: totalCnt 4 with 4
     * appended posts errCode and 0, while 3 appended posts 12 and 1. A null list counts as 0
     * appended.
     */
    @Override
    public void onFinished(int errCode, int totalCnt, MediaAlbum dummyAlbum, ArrayList<MediaItem> appendedList) {
        if (appendedList != null) {
            updateGlobalDataWithAppend(appendedList);
        }
        if (handler != null) {
            int appendedCnt = (appendedList == null) ? 0 : appendedList.size();
            int newErrCode = (totalCnt == appendedCnt) ?
                    errCode : 12;
            Message msg = new Message();
            msg.what = MSGID_ALBUM_APPEND_DONE;
            msg.arg1 = newErrCode;
            msg.arg2 = totalCnt - appendedCnt;
            handler.sendMessage(msg);
        }
    }


    /**
     * Rejects the call only when bucketId is 0 and mediaUri is null together. The load listener is
     * set before initialize so the earliest load reports find it, observers are registered on the
     * first cluster or picker, and the cluster joins clusters under the lock so later global
     * updates reach it.
     */
    public MediaCluster enterMediaCluster(int bucketId, Uri mediaUri, String mediaVolume, MediaLoadCallback callback) {
        if (bucketId == 0 && mediaUri == null) {
            Log.e(TAG, "<enterMediaCluster> [ERROR] bucketId and URI are invalid");
            return null;
        }

        MediaCluster cluster = new MediaCluster();
        cluster.setLoadListener(callback);
        cluster.initialize(context, bucketId, mediaUri, mediaVolume, mediaSet, this);

        registerContentObservers();
        notifyDataChanged();

        synchronized (lock) {
            clusters.add(cluster);
        }
        return cluster;
    }

    /**
     * The cluster leaves the list under the lock before uninitialize, so no global update
     * re-points it afterward. cluster must be non-null, as uninitialize is called on it directly.
     */
    public void exitMediaCluster(MediaCluster cluster) {
        synchronized (lock) {
            clusters.remove(cluster);
        }
        cluster.uninitialize();
        notifyDataChangedAsync();
    }

    /**
     * Returns null for a null cluster, otherwise whatever the cluster currently holds as loaded
     * item.
     */
    public MediaItem getClusterMediaItem(MediaCluster cluster) {
        return cluster == null ? null : cluster.getLoadedItem();
    }

    /**
     * The snapshot is taken under the lock, so it cannot interleave with a global update
     * re-pointing the cluster's album.
     */
    public AlbumItem getClusterAlbum(MediaCluster cluster) {
        if (cluster == null) {
            return null;
        }

        AlbumItem outAlbum;
        synchronized (lock) {
            outAlbum = cluster.getAlbumSnapshot();
        }
        return outAlbum;
    }

    /**
     * removeMessages matches msg.obj by reference, so only this cluster's pending item messages
     * are dropped and other clusters' reports stay queued.
     */
    @Override
    public void onItemLoaded(MediaCluster cluster, int errCode) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_LOAD_ITEM;
            msg.arg1 = errCode;
            msg.obj = cluster;
            // Pending item-loaded messages of this cluster are dropped first. When items load
            // faster than the handler runs, only the newest one per cluster reaches onLoadItem.
            handler.removeMessages(MSGID_CLUSTER_LOAD_ITEM, cluster);
            handler.sendMessage(msg);
        }
    }

    /**
     * Partial group results are merged through the replace update, which adopts a copy of
     * albumSet, and the reporting cluster is passed as skipCluster so it is not re-pointed while
     * it is still loading.
     */
    @Override
    public void onGroupLoaded(MediaCluster cluster, int errCode, AlbumSet albumSet) {
        if (albumSet != null) {
            updateGlobalDataWithReplace(cluster, null, albumSet);
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_LOAD_GROUP;
            msg.arg1 = errCode;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * The final result is adopted as the global set object itself through updateGlobalData, again
     * skipping the reporting cluster, before MSGID_CLUSTER_LOAD_DONE is posted.
     */
    @Override
    public void onLoadDone(MediaCluster cluster, int errCode, AlbumSet albumSet) {
        if (albumSet != null) {
            updateGlobalData(cluster, null, albumSet);
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_LOAD_DONE;
            msg.arg1 = errCode;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * totalCnt travels in arg2 and the cluster in obj, so onMessage can reach that cluster's own
     * delete listener.
     */
    @Override
    public void onDeleteStarted(MediaCluster cluster, int totalCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_DELETE_PREPARE;
            msg.arg1 = 0;
            msg.arg2 = totalCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * The album id and item are not used; arg1 holds the error code and arg2 the running deleted
     * count.
     */
    @Override
    public void onItemProcessed(MediaCluster cluster, int dummyAlbumId, MediaItem dummyItem, int errCode, int deletedCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_DELETE_ONITEM;
            msg.arg1 = errCode;
            msg.arg2 = deletedCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * A non-canceled interruption merges the deletions made so far. The DATACHG message carries
     * completeCnt in arg2 and leaves arg1 at 0, and onMessage only forwards it to onDataChanged.
     */
    @Override
    public void onDeleteInterrupted(MediaCluster cluster, int dummyAlbumId, boolean canceled, int deleteBucketId, int completeCnt, ArrayList<MediaItem> deletedList) {
        if (!canceled) {
            updateGlobalDataWithDelete(deleteBucketId, deletedList);
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_DELETE_DATACHG;
            msg.arg2 = completeCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * Unlike the whole-album path there is no error-code case here: a non-canceled run always
     * removes items with the given deleteBucketId, then the done message carries errCode and
     * completeCnt.
     */
    @Override
    public void onDeleteDone(MediaCluster cluster, int errCode, boolean canceled, int deleteBucketId, int completeCnt, ArrayList<MediaItem> deletedList) {
        if (!canceled) {
            updateGlobalDataWithDelete(deleteBucketId, deletedList);
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_DELETE_DONE;
            msg.arg1 = errCode;
            msg.arg2 = completeCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * cluster and deleteList are used without a null check, so both must be non-null. Returns 2
     * for an empty list and 5 when the cluster is already deleting or context is unset; otherwise
     * notifyDataChanged runs and the cluster's start code is returned.
     */
    public int startClusterDelete(MediaCluster cluster, List<MediaItem> deleteList,
                                  ClusterDeleteCallback callback) {
        if (deleteList.size() <= 0) {
            Log.e(TAG, "<starClustertDelete> [ERROR] no delete items");
            return 2;
        }
        if (cluster.isDeleting()) {
            Log.e(TAG, "<starClustertDelete> [ERROR] deleting is ongoing");
            return 5;
        }
        if (context == null) {
            Log.e(TAG, "<starClustertDelete> [ERROR] bad status, context is null");
            return 5;
        }
        // The delete callback is stored on the cluster with setDeleteListener and read back with
        // getDeleteListener in onMessage.
        cluster.setDeleteListener(callback);

        notifyDataChanged();
        return cluster.startDelete(deleteList);
    }

    /**
     * Returns 2 for a null cluster; otherwise the cluster's stop code after
     * notifyDataChangedAsync. onMessage calls it on the done message before reading the delete
     * listener.
     */
    public int finishClusterDelete(MediaCluster cluster) {
        if (cluster == null) {
            return 2;
        }

        int errCode = cluster.stopDelete();
        notifyDataChangedAsync();
        return errCode;
    }


    /**
     * totalCnt travels in arg2 and the cluster in obj for the cluster's own append listener.
     */
    @Override
    public void onAppendStarted(MediaCluster cluster, int totalCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_APPEND_PREPARE;
            msg.arg1 = 0;
            msg.arg2 = totalCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * arg1 holds the error code and arg2 the appended count; the album id, album and items are not
     * used.
     */
    @Override
    public void onItemAppended(MediaCluster cluster, int dummyAlbumId, MediaAlbum album, MediaItem dummyItem1, MediaItem dummyItem2, int errCode, int appended) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_APPEND_ONITEM;
            msg.arg1 = errCode;
            msg.arg2 = appended;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * Merges the items appended before the interruption and posts DATACHG with the error code; the
     * append stays active on the cluster until its done message.
     */
    @Override
    public void onAppendInterrupted(MediaCluster cluster, int errCode, ArrayList<MediaItem> appendedList) {
        updateGlobalDataWithAppend(appendedList);
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_APPEND_DATACHG;
            msg.arg1 = errCode;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * Same arithmetic as onFinished: with totalCnt 6 and 6 appended the done message carries
     * errCode and 0; with 4 appended it carries 12 and 2.
     */
    @Override
    public void onAppendDone(MediaCluster cluster, int errCode, int totalCnt, MediaAlbum album2, ArrayList<MediaItem> appendedList) {
        if (appendedList != null) {
            updateGlobalDataWithAppend(appendedList);
        }
        if (handler != null) {
            int appendedCnt = (appendedList == null) ? 0 : appendedList.size();
            int newErrCode = (totalCnt == appendedCnt) ?
                    errCode : 12;
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_APPEND_DONE;
            msg.arg1 = newErrCode;
            msg.arg2 = totalCnt - appendedCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns 2 for a null cluster or empty list, 12 when no album has appendBucketId and 5 while
     * the cluster is already appending; otherwise the cluster's start code after
     * notifyDataChanged.
     */
    public int startClusterAppend(MediaCluster cluster, int appendBucketId, List<MediaItem> appendList,
                                  ClusterAppendCallback callback) {
        if (cluster == null) {
            return 2;
        }
        if (appendList == null || appendList.size() <= 0) {
            Log.e(TAG, "<startClusterAppend> [ERROR] no append items");
            return 2;
        }
        MediaAlbum toBeAppend = mediaSet.findAlbum(appendBucketId);
        if (toBeAppend == null) {
            Log.e(TAG, "<startClusterAppend> [ERROR] not found album " + appendBucketId);
            return 12;
        }
        if (cluster.isAppending()) {
            Log.e(TAG, "<startClusterAppend> [ERROR] appending is ongoing");
            return 5;
        }
        // The append callback is stored with setAppendListener and read back with getAppendListener in
        // onMessage.
        cluster.setAppendListener(callback);

        notifyDataChanged();
        return cluster.startAppendToAlbum(toBeAppend, appendList);
    }

    /**
     * Returns 2 for a null cluster, otherwise the cluster's stop code; onMessage calls it on the
     * done message before reading the append listener.
     */
    public int finishClusterAppend(MediaCluster cluster) {
        if (cluster == null) {
            return 2;
        }
        int errCode = cluster.stopAppendToAlbum();
        notifyDataChangedAsync();
        return errCode;
    }

    /**
     * Returns 2 for a null cluster or a null or empty reserveItems. burstHead is not checked here,
     * but updateGlobalDataWithBurstEdit dereferences it when the edit reports back, so it must be
     * non-null.
     */
    public int startClusterBurstEditing(MediaCluster cluster, MediaItem burstHead, SparseArray<MediaItem> reserveItems,
                                        ClusterBurstEditCallback callback) {
        if (cluster == null) {
            return 2;
        }
        if (reserveItems == null || reserveItems.size() <= 0) {
            Log.e(TAG, "<startClusterBurstEditing> [ERROR] no reserve items");
            return 2;
        }
        cluster.setEditListener(callback);

        notifyDataChanged();
        return cluster.startBurstEditing(burstHead, reserveItems);
    }

    /**
     * Returns 2 for a null cluster, otherwise the cluster's stop code; onMessage calls it before
     * reading the edit listener.
     */
    public int finishClusterBurstEditing(MediaCluster cluster) {
        if (cluster == null) {
            return 2;
        }
        int errCode = cluster.stopBurstEditing();
        notifyDataChangedAsync();
        return errCode;
    }

    /**
     * totalCnt travels in arg2 and the cluster in obj for that cluster's edit listener.
     */
    @Override
    public void onEditPrepare(MediaCluster cluster, int totoalCnt) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_BURSTEDIT_PREPARE;
            msg.arg1 = 0;
            msg.arg2 = totoalCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * arg1 holds the error code and arg2 the running deleted count; onMessage passes them to
     * onItemDeleted with 0 as album id.
     */
    @Override
    public void onItemDeleted(MediaCluster cluster, int dummyAlbumId, int errCode, int deletedCnt, MediaItem dummyItem) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_BURSTEDIT_DELETEITEM;
            msg.arg1 = errCode;
            msg.arg2 = deletedCnt;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * Same layout as onItemDeleted, with counter in arg2 reaching onItemRenamed.
     */
    @Override
    public void onItemRenamed(MediaCluster cluster, int dummyAlbumId, int errCode, int counter, MediaItem dummyItem) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_BURSTEDIT_RENAMEITEM;
            msg.arg1 = errCode;
            msg.arg2 = counter;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * The head and the reported burst files are merged before DATACHG is posted, so the refresh
     * sees them; a null burstFiles list makes the merge a no-op.
     */
    @Override
    public void onEditInterrupted(MediaCluster cluster, int errCode, int dummyAlbumId, MediaItem headItem, List<MediaItem> burstFiles) {
        updateGlobalDataWithBurstEdit(headItem, burstFiles);
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_BURSTEDIT_DATACHG;
            msg.arg1 = errCode;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }

    /**
     * Merges in the same way, then posts the done message with only the error code set.
     */
    @Override
    public void onBurstEditDone(MediaCluster cluster, int errCode, int dummyAlbumId, MediaItem headItem, List<MediaItem> burstFiles) {
        updateGlobalDataWithBurstEdit(headItem, burstFiles);
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_CLUSTER_BURSTEDIT_DONE;
            msg.arg1 = errCode;
            msg.obj = cluster;
            handler.sendMessage(msg);
        }
    }


    /**
     * Returns 2 for a null cluster; otherwise delegates to the cluster's selectItem and returns
     * its code.
     */
    public int clusterDeleteItem(MediaCluster cluster, MediaItem toDeleteOrPick) {
        if (cluster == null) {
            return 2;
        }
        return cluster.selectItem(toDeleteOrPick);
    }

    /**
     * Returns 2 for a null cluster; otherwise delegates to the cluster's unselectItem and returns
     * its code.
     */
    public int clusterRenameItem(MediaCluster cluster, MediaItem selectedOrUnpick) {
        if (cluster == null) {
            return 2;
        }
        return cluster.unselectItem(selectedOrUnpick);
    }

    /**
     * Returns 2 for a null cluster; otherwise returns the code of the cluster's selectAlbum.
     */
    public int getClusterStatus(MediaCluster cluster) {
        if (cluster == null) {
            return 2;
        }
        return cluster.selectAlbum();
    }

    /**
     * Returns 2 for a null cluster; otherwise returns the code of the cluster's unselectAlbum.
     */
    public int getClusterCount(MediaCluster cluster) {
        if (cluster == null) {
            return 2;
        }
        return cluster.unselectAlbum();
    }

    /**
     * False for a null cluster; otherwise the cluster's isAlbumSelected result.
     */
    public boolean isClusterLoaded(MediaCluster cluster) {
        if (cluster == null) {
            return false;
        }
        return cluster.isAlbumSelected();
    }

    /**
     * Null for a null cluster; otherwise the cluster's getSelectedItems list.
     */
    public ArrayList<MediaItem> getClusterItems(MediaCluster cluster) {
        if (cluster == null) {
            return null;
        }
        return cluster.getSelectedItems();
    }


    /**
     * Adopts sourceAlbumSet as the global set and re-points every view to it. Example: open
     * clusters for buckets 7 and 9 and a new set holding only bucket 7: cluster 7 gets the new
     * album, cluster 9 finds no match and has its album released unless isAlbumReady reports true.
     * Each picker except skipPicker then gets applyAlbumSet, and the address cache is pruned to
     * the new items.
     */
    private void updateGlobalData(MediaCluster skipCluster, MediaPicker skipPicker,
                                  AlbumSet sourceAlbumSet) {
        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            // Burst flags are synced from the current set before clearAlbums empties it; swapping
            // these two steps would leave nothing to sync from.
            sourceAlbumSet.syncBurstFlags(mediaSet);
            mediaSet.clearAlbums();
            // Taken by reference, so whoever reported sourceAlbumSet and this manager hold the
            // same object from here on.
            mediaSet = sourceAlbumSet;
            if (AppConfig.isDebug()) {
                if (sourceAlbumSet != null) {
                    Log.d(TAG, "<updateGlobalData> sourceAlbumSet=" + sourceAlbumSet.getAlbumCount());
                } else {
                    Log.d(TAG, "<updateGlobalData> sourceMediaSet=null, sourceAlbumSet=null");
                }
            }
            int clusterCnt = clusters.size();
            int itemCnt = mediaSet.getAlbumCount();
            // Each cluster does a linear scan of the albums, so the cost grows with clusters times
            // albums.
            for (int i = 0; i < clusterCnt; i++) {
                MediaCluster cluster = clusters.get(i);
                if (cluster == null) {
                    Log.e(TAG, "<updateGlobalData> [ERROR] empty cluster, index=" + i);
                    continue;
                }
                // A cluster is paired with an album when its getBucketId() value equals the
                // album's bucket id. The delete, append and burst-edit updates route items to
                // clusters with the same comparison.
                int bucketId = cluster.getBucketId();
                if (cluster == skipCluster) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<updateGlobalData> skip current ablum " + cluster.getAlbumName());
                    continue;
                }
                int j;
                for (j = 0; j < itemCnt; j++) {
                    MediaAlbum dataAlbum = mediaSet.getAlbum(j);
                    if (bucketId == dataAlbum.getBucketId()) {
                        cluster.setAlbum(dataAlbum);
                        if (AppConfig.isDebug())
                            Log.d(TAG, "<updateGlobalData> update cluster " + dataAlbum.getName());
                        break;
                    }
                }
                // j reaches itemCnt only when the inner loop ran to the end without a break, which
                // means no album matched this cluster's bucket id.
                if (j >= itemCnt) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<updateGlobalData> empty or external Cluster:" + cluster.getAlbumName());
                    if (!cluster.isAlbumReady()) {
                        if (AppConfig.isDebug())
                            Log.d(TAG, "<updateGlobalData> clear empty cluster:" + cluster.getAlbumName());
                        cluster.releaseAlbum();
                    }
                }
            }

            for (int i = 0; i < pickers.size(); i++) {
                int itemId = pickers.keyAt(i);
                MediaPicker picker = pickers.get(itemId);
                if (picker == null) {
                    Log.e(TAG, "<updateGlobalData> [ERROR] empty picker, index=" + i);
                    continue;
                }
                if (picker == skipPicker) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<updateGlobalData> skip current picker");
                    continue;
                }
                // Every picker other than the one that reported the set is handed the new global
                // set.
                picker.applyAlbumSet(mediaSet);
                if (AppConfig.isDebug())
                    Log.d(TAG, "<updateGlobalData> update picker [" + i + "]");
            }

            updateAddress(mediaSet);
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, "<updateGlobalData> finished, costTime=" + (stamp2 - stamp1));
    }

    /**
     * Works like updateGlobalData except that mediaSet becomes sourceAlbumSet.copy() rather than
     * the object itself. It serves partial group results from a loading cluster, while that
     * cluster's final load result goes through updateGlobalData.
     */
    private void updateGlobalDataWithReplace(MediaCluster skipCluster, MediaPicker skipPicker,
                                  AlbumSet sourceAlbumSet) {
        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            sourceAlbumSet.syncBurstFlags(mediaSet);
            mediaSet.clearAlbums();
            mediaSet = sourceAlbumSet.copy();
            if (AppConfig.isDebug()) {
                if (sourceAlbumSet != null) {
                    Log.d(TAG, "<updateGlobalDataWithReplace> sourceAlbumSet=" + sourceAlbumSet.getAlbumCount());
                } else {
                    Log.d(TAG, "<updateGlobalDataWithReplace> sourceMediaSet=null, sourceAlbumSet=null");
                }
            }
            int clusterCnt = clusters.size();
            int itemCnt = mediaSet.getAlbumCount();
            for (int i = 0; i < clusterCnt; i++) {
                MediaCluster cluster = clusters.get(i);
                if (cluster == null) {
                    Log.e(TAG, "<updateGlobalDataWithReplace> [ERROR] empty cluster, index=" + i);
                    continue;
                }
                int bucketId = cluster.getBucketId();
                if (cluster == skipCluster) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<updateGlobalDataWithReplace> skip current ablum " + cluster.getAlbumName());
                    continue;
                }
                int j;
                for (j = 0; j < itemCnt; j++) {
                    MediaAlbum dataAlbum = mediaSet.getAlbum(j);
                    if (bucketId == dataAlbum.getBucketId()) {
                        cluster.setAlbum(dataAlbum);
                        if (AppConfig.isDebug())
                            Log.d(TAG, "<updateGlobalDataWithReplace> update cluster " + dataAlbum.getName());
                        break;
                    }
                }
                if (j >= itemCnt) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<updateGlobalDataWithReplace> empty or external Cluster:" + cluster.getAlbumName());
                    if (!cluster.isAlbumReady()) {
                        if (AppConfig.isDebug())
                            Log.d(TAG, "<updateGlobalDataWithReplace> clear empty cluster:" + cluster.getAlbumName());
                        cluster.releaseAlbum();
                    }
                }
            }

            for (int i = 0; i < pickers.size(); i++) {
                int itemId = pickers.keyAt(i);
                MediaPicker picker = pickers.get(itemId);
                if (picker == null) {
                    Log.e(TAG, "<updateGlobalDataWithReplace> [ERROR] empty picker, index=" + i);
                    continue;
                }
                if (picker == skipPicker) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<updateGlobalDataWithReplace> skip current picker");
                    continue;
                }
                picker.applyAlbumSet(mediaSet);
                if (AppConfig.isDebug())
                    Log.d(TAG, "<updateGlobalDataWithReplace> update picker [" + i + "]");
            }

            updateAddress(mediaSet);
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, "<updateGlobalDataWithReplace> finished, costTime=" + (stamp2 - stamp1));
    }

    /**
     * Removes each non-null item from mediaSet, calls getItemIndex on each cluster whose bucket id
     * equals the item's and addItem then removeEmptyAlbums on each picker. Afterwards the album
     * itself is dropped when deleteBucketId is non-zero, empty albums are dropped from pickers and
     * mediaSet, the album order is saved and the address cache pruned. A null list returns before
     * any of this, including the save.
     */
    private void updateGlobalDataWithDelete(int deleteBucketId, ArrayList<MediaItem> deletedList)
    {
        if (deletedList == null) {
            return;
        }
        int deleteCnt = deletedList.size();
        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            for (int n = 0; n < deleteCnt; n++) {
                MediaItem item = deletedList.get(n);
                if (item == null) {
                    continue;
                }
                mediaSet.removeMediaItem(item);

                int clusterCnt = clusters.size();
                for (int i = 0; i < clusterCnt; i++) {
                    MediaCluster cluster = clusters.get(i);
                    if (cluster == null) {
                        Log.e(TAG, "<updateGlobalDataWithDelete> [ERROR] empty cluster, index=" + i);
                        continue;
                    }
                    if (cluster.getBucketId() == item.getBucketId()) {
                        cluster.getItemIndex(item);
                    }
                }

                // itemId holds the picker count, not an id; the loop fetches each key and then the
                // picker for it.
                int itemId = pickers.size();
                for (int i = 0; i < itemId; i++) {
                    int curId = pickers.keyAt(i);
                    MediaPicker picker = pickers.get(curId);
                    if (picker == null) {
                        Log.e(TAG, "<updateGlobalDataWithDelete> [ERROR] empty picker, index=" + i);
                        continue;
                    }
                    picker.addItem(item);
                    picker.removeEmptyAlbums();
                }
            }
            // 0 means no album is to be removed and only the items are taken out. onDeleteFinished
            // passes 0 for errCode 4109 or 4108, so after those errors the album entry itself is
            // kept unless removeEmptyAlbums drops it.
            if (deleteBucketId != 0) {
                mediaSet.removeAlbum(deleteBucketId);

                int itemId = pickers.size();
                for (int i = 0; i < itemId; i++) {
                    int curId = pickers.keyAt(i);
                    MediaPicker picker = pickers.get(curId);
                    if (picker == null) {
                        Log.e(TAG, "<updateGlobalDataWithDelete> [ERROR] empty picker, index=" + i);
                        continue;
                    }
                    picker.removeAlbum(deleteBucketId);
                }
            }
            int itemId = pickers.size();
            for (int i = 0; i < itemId; i++) {
                int curId = pickers.keyAt(i);
                MediaPicker picker = pickers.get(curId);
                if (picker == null) {
                    Log.e(TAG, "<updateGlobalDataWithDelete> [ERROR] empty picker, index=" + i);
                    continue;
                }
                picker.removeEmptyAlbums();
            }
            // Empty albums are dropped only after every item and the optional album removal are
            // done, so an album emptied by this batch disappears here even when its bucket id was
            // not passed in.
            mediaSet.removeEmptyAlbums();
            mediaSet.saveAlbumOrder();

            updateAddress(mediaSet);
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, String.format(Locale.getDefault(),
                "<updateGlobalDataWithDelete> finished, deleteCnt=%d, costTime=%dms",
                deleteCnt, (stamp2 - stamp1)));
    }

    /**
     * Items whose sort index is 1 are reset to 0 and skipped entirely. Every other item is
     * inserted into mediaSet as a new MediaItem built from it, and separate new instances go to
     * each cluster with the same bucket id and to each picker. Example: three items with the
     * middle one at sort index 1 insert two and leave the middle one at index 0. A null list
     * returns without saving the order.
     */
    private void updateGlobalDataWithAppend(ArrayList<MediaItem> appendedList)
    {
        if (appendedList == null) {
            return;
        }
        int appendedCnt = appendedList.size();
        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            for (int n = 0; n < appendedCnt; n++) {
                MediaItem item = appendedList.get(n);
                if (item == null) {
                    continue;
                }
                // Skipped items are not counted apart: the debug log still reports appendedCnt as
                // the full list size.
                if (item.getSortIndex() == 1) {
                    item.setSortIndex(0);
                    continue;
                }
                MediaItem oneItem = new MediaItem(item);
                mediaSet.insertItem(oneItem);

                int clusterCnt = clusters.size();
                for (int i = 0; i < clusterCnt; i++) {
                    MediaCluster cluster = clusters.get(i);
                    if (cluster == null) {
                        Log.e(TAG, "<updateGlobalDataWithAppend> [ERROR] empty cluster, index=" + i);
                        continue;
                    }
                    if (cluster.getBucketId() == item.getBucketId()) {
                        cluster.getItemPosition(new MediaItem(item));
                    }
                }

                int itemId = pickers.size();
                for (int i = 0; i < itemId; i++) {
                    int curId = pickers.keyAt(i);
                    MediaPicker picker = pickers.get(curId);
                    if (picker == null) {
                        Log.e(TAG, "<updateGlobalDataWithAppend> [ERROR] empty picker, index=" + i);
                        continue;
                    }
                    picker.removeItem(new MediaItem(item));
                }
            }
            mediaSet.saveAlbumOrder();
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, String.format(Locale.getDefault(),
                "<updateGlobalDataWithAppend> finished, appendCnt=%d, costTime=%dms",
                appendedCnt, (stamp2 - stamp1)));
    }

    /**
     * First updates the burst head in mediaSet, in one cluster and in every picker, then inserts
     * each new burst item as in the append update, but without the sort-index skip. newBurstHead
     * must be non-null whenever newBurstItems is, because its bucket id is read directly.
     */
    private void updateGlobalDataWithBurstEdit(MediaItem newBurstHead, List<MediaItem> newBurstItems) {
        if (newBurstItems == null) {
            return;
        }
        int itemCnt = newBurstItems.size();
        long stamp1 = System.currentTimeMillis();
        long stamp2;

        synchronized (lock) {
            // update burst head
            mediaSet.updateBurstItemHead(newBurstHead);

            int clusterCnt = clusters.size();
            for (int i = 0; i < clusterCnt; i++) {
                MediaCluster cluster = clusters.get(i);
                if (cluster == null) {
                    Log.e(TAG, "<updateGlobalDataWithBurstEdit> [ERROR] empty cluster, index=" + i);
                    continue;
                }
                if (cluster.getBucketId() == newBurstHead.getBucketId()) {
                    cluster.updateItem(newBurstHead);
                    // The break stops at the first cluster with the head's bucket id, so only that
                    // cluster gets updateItem, while the item loop below visits every matching
                    // cluster.
                    break;
                }
            }

            int itemId = pickers.size();
            for (int i = 0; i < itemId; i++) {
                int curId = pickers.keyAt(i);
                MediaPicker picker = pickers.get(curId);
                if (picker == null) {
                    Log.e(TAG, "<updateGlobalDataWithBurstEdit> [ERROR] empty picker, index=" + i);
                    continue;
                }
                picker.updateItem(newBurstHead);
            }

            // append burst items
            for (int n = 0; n < itemCnt; n++) {
                MediaItem item = newBurstItems.get(n);
                // Burst items are required to be non-null here, whereas the delete and append
                // updates quietly skip null entries.
                PathUtils.checkNotNull(item);
                MediaItem oneItem = new MediaItem(item);
                mediaSet.insertItem(oneItem);

                clusterCnt = clusters.size();
                for (int i = 0; i < clusterCnt; i++) {
                    MediaCluster cluster = clusters.get(i);
                    if (cluster == null) {
                        Log.e(TAG, "<updateGlobalDataWithBurstEdit> [ERROR] empty cluster, index=" + i);
                        continue;
                    }
                    if (cluster.getBucketId() == item.getBucketId()) {
                        cluster.getItemPosition(new MediaItem(item));
                    }
                }

                itemId = pickers.size();
                for (int i = 0; i < itemId; i++) {
                    int curId = pickers.keyAt(i);
                    MediaPicker picker = pickers.get(curId);
                    if (picker == null) {
                        Log.e(TAG, "<updateGlobalDataWithBurstEdit> [ERROR] empty picker, index=" + i);
                        continue;
                    }
                    picker.removeItem(new MediaItem(item));
                }
            }
            mediaSet.saveAlbumOrder();
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, String.format(Locale.getDefault(),
                "<updateGlobalDataWithBurstEdit> finished, newItemCnt=%d, costTime=%dms",
                itemCnt, (stamp2 - stamp1)));
    }

    /**
     * errCode starts as the set's move result but each picker's getAlbumItemCount overwrites it,
     * so with any picker open the last picker's value is returned and the set's result is only
     * logged. Example: the set returns 0 and two pickers return 0 and 3, so the method returns 3;
     * with no pickers it returns the set's result.
     */
    private int updateGlobalDataWithMoveAlbumToPrimary(int moveBucketId) {
        long stamp1 = System.currentTimeMillis();
        long stamp2;

        int errCode;
        synchronized (lock) {
            errCode = mediaSet.moveAlbumToPrimaryList(moveBucketId);
            if (errCode != 0) {
                Log.e(TAG, "<updateGlobalDataWithMoveAlbumToPrimary> [ERROR] moveBucketId=" + moveBucketId + ", res=" + errCode);
            }

            for (int i = 0; i < pickers.size(); i++) {
                MediaPicker picker = pickers.valueAt(i);
                if (picker == null) {
                    Log.e(TAG, "<updateGlobalDataWithMoveAlbumToPrimary> [ERROR] empty picker, index=" + i);
                    continue;
                }
                errCode = picker.getAlbumItemCount(moveBucketId);
                if (errCode != 0) {
                    Log.e(TAG, "<updateGlobalDataWithMoveAlbumToPrimary> [ERROR] moveBucketId=" + moveBucketId + ", res=" + errCode + ", mediaPicker: " + i);
                }
            }

            // The album order is saved whatever the move and picker results were.
            mediaSet.saveAlbumOrder();
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, "<updateGlobalDataWithMoveAlbumToPrimary> finished, costTime=" + (stamp2 - stamp1));
        return errCode;
    }

    /**
     * Mirrors the primary move: the set's moveAlbumToOtherList result is replaced by each picker's
     * getAlbumSize value, so the last picker's value is returned when any picker is open.
     */
    private int updateGlobalDataWithMoveAlbumToOther(int moveBucketId) {
        long stamp1 = System.currentTimeMillis();
        long stamp2;

        int errCode;
        synchronized (lock) {
            errCode = mediaSet.moveAlbumToOtherList(moveBucketId);
            if(errCode != 0){
                Log.e(TAG, "<updateGlobalDataWithMoveAlbumToOther> [ERROR] moveBucketId=" + moveBucketId + ", res=" + errCode);
            }

            for (int i = 0; i < pickers.size(); i++) {
                MediaPicker picker = pickers.valueAt(i);
                if (picker == null) {
                    Log.e(TAG, "<updateGlobalDataWithMoveAlbumToOther> [ERROR] empty picker, index=" + i);
                    continue;
                }
                errCode = picker.getAlbumSize(moveBucketId);
                if (errCode != 0) {
                    Log.e(TAG, "<updateGlobalDataWithMoveAlbumToOther> [ERROR] moveBucketId=" + moveBucketId + ", res=" + errCode + ", mediaPicker: " + i);
                }
            }

            mediaSet.saveAlbumOrder();
        }

        stamp2 = System.currentTimeMillis();
        if (AppConfig.isDebug())
            Log.d(TAG, "<updateGlobalDataWithMoveAlbumToOther> finished, costTime=" + (stamp2 - stamp1));
        return errCode;
    }

    /**
     * Loading, deleting and appending are the three states that count as busy; entries are read
     * without a null check, so clusters must hold no null.
     */
    private boolean hasBusyCluster() {
        synchronized (lock) {
            int clusterCnt = clusters.size();
            for (int i = 0; i < clusterCnt; i++) {
                MediaCluster cluster = clusters.get(i);
                if (cluster.isAlbumLoading() || cluster.isDeleting() || cluster.isAppending()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The id is the hashCode of a random UUID, used both as the picker's own id and as its key in
     * pickers. The observer is set before initialize so early load reports find it, then observers
     * are registered, notifyDataChanged runs and the picker is stored under the lock. Callers must
     * keep the returned id for the picker methods and exitMediaPicker.
     */
    public int enterMediaPicker(int appMsgId, PickerLoadCallback callback) {
        if (context == null) {
            Log.e(TAG, "<enterMediaPicker> [ERROR] bad status, mContext is NULL");
            return DATABASE_NOT_READY;
        }

        int appHashId = UUID.randomUUID().hashCode();
        MediaPicker picker = new MediaPicker(appHashId);
        picker.setAlbumObserver(callback);
        picker.initialize(context, appMsgId, mediaSet, this);

        registerContentObservers();
        notifyDataChanged();

        synchronized (lock) {
            pickers.put(appHashId, picker);
        }
        return appHashId;
    }

    /**
     * The picker is taken out under the lock and uninitialized outside it; an unknown id still
     * triggers notifyDataChangedAsync.
     */
    public void exitMediaPicker(int appHashId) {
        MediaPicker picker;
        synchronized (lock) {
            picker = pickers.get(appHashId);
            pickers.remove(appHashId);
        }
        if (picker != null) {
            picker.uninitialize();
        }
        notifyDataChangedAsync();
    }

    /**
     * Only the lookup is under the lock; getAlbum runs unlocked, so it works on whatever album
     * state the picker holds at that moment.
     */
    public AlbumItem getAlbumFromPicker(int pickerId, int bucketId, MediaItem.MediaItemFilter filter) {
        MediaPicker picker;
        synchronized (lock) {
            picker = pickers.get(pickerId);
            if (picker == null) {
                return null;
            }
        }
        return picker.getAlbum(bucketId, filter);
    }

    /**
     * errCode travels in arg1 and the picker in obj so onMessage can reach that picker's own
     * observer.
     */
    @Override
    public void onGroupLoaded(MediaPicker picker, int errCode) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_GALLERY_LOAD_GROUP;
            msg.arg1 = errCode;
            msg.obj = picker;
            handler.sendMessage(msg);
        }
    }

    /**
     * The parameter named mediaSet shadows the field: the null check tests the picker's set, and
     * updateGlobalData then replaces the field with that object, skipping this picker.
     */
    @Override
    public void onAlbumLoaded(MediaPicker picker, int errCode, AlbumSet mediaSet) {
        // update global data
        if (mediaSet != null) {
            updateGlobalData(null, picker, mediaSet);
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_GALLERY_LOAD_DONE;
            msg.arg1 = errCode;
            msg.obj = picker;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns 12 for an unknown picker id; otherwise delegates to the picker's selectItem outside
     * the lock.
     */
    public int pickerDeleteItem(int pickerId, MediaItem toDeleteOrPick) {
        MediaPicker picker;
        synchronized (lock) {
            picker = pickers.get(pickerId);
            if (picker == null) {
                return 12;
            }
        }
        return picker.selectItem(toDeleteOrPick);
    }

    /**
     * Returns 12 for an unknown picker id; otherwise delegates to the picker's unselectItem.
     */
    public int pickerRenameItem(int pickerId, MediaItem selectedOrUnpick) {
        MediaPicker picker;
        synchronized (lock) {
            picker = pickers.get(pickerId);
            if (picker == null) {
                return 12;
            }
        }
        return picker.unselectItem(selectedOrUnpick);
    }

    /**
     * Returns 12 for an unknown picker id; otherwise returns the picker's unselectAlbum result for
     * position.
     */
    public int pickerDeleteByPosition(int pickerId, int position) {
        MediaPicker picker;
        synchronized (lock) {
            picker = pickers.get(pickerId);
            if (picker == null) {
                return 12;
            }
        }
        return picker.unselectAlbum(position);
    }

    /**
     * Null for an unknown picker id; otherwise the picker's selected items.
     */
    public ArrayList<MediaItem> getPickerItems(int pickerId) {
        MediaPicker picker;
        synchronized (lock) {
            picker = pickers.get(pickerId);
            if (picker == null) {
                return null;
            }
        }
        return picker.getSelectedItems();
    }

    /**
     * Returns true at the first picker that reports loading; entries are read without a null
     * check, so no null may be stored.
     */
    private boolean isAnyPickerBusy() {
        synchronized (lock) {
            for (int i = 0; i < pickers.size(); i++) {
                int id = pickers.keyAt(i);
                MediaPicker picker = pickers.get(id);
                if (picker.isLoading()) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Returns 5 when mediaSet already holds the id, 2 when the database query finds nothing, else
     * merges the one item through updateGlobalDataWithAppend and returns 0. Only the lookup holds
     * the lock; the query and the merge run after it is released.
     */
    public int appendMediaDirectly(int mediaImageId) {
        synchronized (lock) {
            MediaItem item = mediaSet.getItems().getById(mediaImageId);
            if (item != null) {
                Log.e(TAG, "<appendMediaDirectly> mediaItem aldready in dataSet, imageId=" + mediaImageId
                        + ", path=" + item.getFilePath());
                return 5;
            }
        }

        MediaItem newItem = MediaDB.queryImageItem(contentResolver, mediaImageId);
        if (newItem == null) {
            Log.e(TAG, "<appendMediaDirectly> [ERROR] cannot find imageId=" + mediaImageId);
            return 2;
        }

        ArrayList<MediaItem> appendList = new ArrayList<MediaItem>();
        appendList.add(newItem);
        updateGlobalDataWithAppend(appendList);
        appendList.clear();

        if (AppConfig.isDebug())
            Log.d(TAG, String.format(Locale.getDefault(),
                   "<appendMediaDirectly> finished, imgId=%d, bucketId=%d, path=%s",
                    newItem.getMediaId(), newItem.getBucketId(), newItem.getFilePath()));
        return 0;
    }

    /**
     * Created once by startDbReload and kept for the life of the instance; the observers,
     * notifyDataChanged and notifyDataChangedAsync all reach it only when non-null.
     */
    private DbReloader dbReloader;

    /**
     * This instance is passed in both listener positions, so reload results arrive in onReload.
     */
    private void startDbReload() {
        // run a background task to reload db data.
        if (dbReloader == null) {
            dbReloader = new DbReloader();
            if (AppConfig.isDebug())
                Log.d(TAG, "<startDBReload>");
            dbReloader.startRun(context, this, this);
        }
    }

    /**
     * Invoked from the observers' onChange; it only marks the reloader dirty, and the new set
     * arrives later through onReload.
     */
    private void onDbChanged() {
        if (dbReloader != null) {
            dbReloader.notifyDirty();
        }
    }

    /**
     * A reloaded set is adopted directly with nothing skipped, so every cluster and picker is
     * re-pointed, then MSGID_DBRELOAD_DONE leads to onDataChanged.
     */
    @Override
    public void onReload(int errCode, AlbumSet albumSet) {
        if (albumSet != null) {
            updateGlobalData(null, null, albumSet);
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = MSGID_DBRELOAD_DONE;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the handler's thread and turns each posted message into client callbacks; ids not
     * listed are ignored. Cluster and picker listeners are read from msg.obj at delivery time, so
     * a listener replaced after posting receives the report.
     */
    private void onMessage(Message msg) {
        switch (msg.what) {
            case MSGID_ALBUM_DELETE_PREPARE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_DELETE_PREPARE");
                int errCode = msg.arg1;
                int totalCnt = msg.arg2;
                if (deleteCallback != null) {
                    deleteCallback.onPrepare(totalCnt);
                }
                break;
            }
            case MSGID_ALBUM_DELETE_ONEITEM:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_DELETE_ONEITEM");
                int errCode = msg.arg1;
                int deletedCnt = msg.arg2;
                if (deleteCallback != null) {
                    deleteCallback.onItemDeleted(0, errCode, deletedCnt);
                }
                break;
            }
            case MSGID_ALBUM_DELETE_DATACHG:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_DELETE_DATACHG");
                int errCode = msg.arg1;
                int deletedCnt = msg.arg2;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                break;
            }
            case MSGID_ALBUM_DELETE_DONE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_DELETE_DONE");
                int errCode = msg.arg1;
                // onDeleteFinished never sets arg2, so completeCnt arrives here as 0.
                int completeCnt = msg.arg2;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                if (deleteCallback != null) {
                    deleteCallback.onDone(errCode, completeCnt);
                }
                // Called after onDone so deleteCallback is still set when the client is told; it
                // then clears the task and flags the reload as valid.
                finishDeleteAlbum();
                break;
            }
            case MSGID_ALBUM_APPEND_PREPARE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_APPEND_PREPARE");
                int errCode = msg.arg1;
                int totalCnt = msg.arg2;
                if (appendCallback != null) {
                    appendCallback.onPrepare(totalCnt);
                }
                break;
            }
            case MSGID_ALBUM_APPEND_ONEITEM:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_APPEND_ONEITEM");
                int errCode = msg.arg1;
                int appendCnt = msg.arg2;
                if (appendCallback != null) {
                    appendCallback.onItemAppended(0, errCode, appendCnt);
                }
                break;
            }
            case MSGID_ALBUM_APPEND_DATACHG:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_APPEND_DATACHG");
                int errCode = msg.arg1;
                int appendCnt = msg.arg2;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                break;
            }
            case MSGID_ALBUM_APPEND_DONE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_ALBUM_APPEND_DONE" + ", errCode=" + msg.arg1);
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                int errCode = msg.arg1;
                int appendCnt = msg.arg2;
                if (appendCallback != null) {
                    appendCallback.onDone(errCode, appendCnt);
                }
                // Called after onDone for the same reason: appendCallback is cleared only once the
                // client has the result.
                finishAlbumAppend();
                break;
            }
            case MSGID_CLUSTER_LOAD_ITEM:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_LOAD_ITEM");
                int errCode = msg.arg1;
                MediaCluster cluster = (MediaCluster) msg.obj;
                MediaLoadCallback callback = cluster.getLoadListener();
                if (callback != null) {
                    callback.onLoadItem(errCode);
                }
                break;
            }
            case MSGID_CLUSTER_LOAD_GROUP:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_LOAD_GROUP");
                int errCode = msg.arg1;
                MediaCluster cluster = (MediaCluster) msg.obj;
                MediaLoadCallback callback = cluster.getLoadListener();
                if (callback != null) {
                    callback.onLoadGroup(errCode);
                }
                break;
            }
            case MSGID_CLUSTER_LOAD_DONE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_LOAD_DONE");
                int errCode = msg.arg1;
                MediaCluster cluster = (MediaCluster) msg.obj;
                // Flags reload as valid before the client's onLoadDone runs.
                notifyDataChangedAsync();
                MediaLoadCallback callback = cluster.getLoadListener();
                if (callback != null) {
                    callback.onLoadDone(errCode);
                }

                // Fires onGlobalLoadDone only if mediaSet has at least one item; an empty first
                // load leaves the flag false so a later load-done can still fire it.
                MediaSet imgSet = mediaSet.getItems();
                if (!globalDataLoaded && imgSet.size() > 0) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<onMessage> MSGID_CLUSTER_LOAD_DONE, notify global data load done");
                    globalDataLoaded = true;
                    if (dataChangeCallback != null) {
                        dataChangeCallback.onGlobalLoadDone();
                    }
                }
                break;
            }
            case MSGID_CLUSTER_DELETE_PREPARE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_DELETE_PREPARE");
                int errCode = msg.arg1;
                int totalCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                ClusterDeleteCallback callback = cluster.getDeleteListener();
                if (callback != null) {
                    callback.onPrepare(totalCnt);
                }
                break;
            }
            case MSGID_CLUSTER_DELETE_ONITEM:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_DELETE_ONITEM");
                int errCode = msg.arg1;
                int deletedCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                ClusterDeleteCallback callback = cluster.getDeleteListener();
                if (callback != null) {
                    callback.onItemDeleted(0, errCode, deletedCnt);
                }
                break;
            }
            case MSGID_CLUSTER_DELETE_DATACHG:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_DELETE_DATACHG");
                int errCode = msg.arg1;
                int deletedCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                break;
            }
            case MSGID_CLUSTER_DELETE_DONE:
            {
                Log.d(TAG, "<onMessage> MSGID_CLUSTER_DELETE_DONE");
                int errCode = msg.arg1;
                int completeCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }

                // The cluster delete is stopped before the listener is read, so onDone is
                // delivered after finishClusterDelete has returned.
                finishClusterDelete(cluster);

                ClusterDeleteCallback callback = cluster.getDeleteListener();
                if (callback != null) {
                    callback.onDone(errCode, completeCnt);
                }
                break;
            }
            case MSGID_CLUSTER_APPEND_PREPARE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_APPEND_PREPARE");
                int errCode = msg.arg1;
                int totalCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                ClusterAppendCallback callback = cluster.getAppendListener();
                if (callback != null) {
                    callback.onPrepare(totalCnt);
                }
                break;
            }
            case MSGID_CLUSTER_APPEND_ONITEM:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_APPEND_ONITEM");
                int errCode = msg.arg1;
                int appendedCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                ClusterAppendCallback callback = cluster.getAppendListener();
                if (callback != null) {
                    callback.onItemAppended(0, errCode, appendedCnt);
                }
                break;
            }
            case MSGID_CLUSTER_APPEND_DATACHG:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_APPEND_DATACHG");
                int errCode = msg.arg1;
                int appendedCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                break;
            }
            case MSGID_CLUSTER_APPEND_DONE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_APPEND_DONE" + ", errCode=" + msg.arg1 + ", failCnt=" + msg.arg2);
                int errCode = msg.arg1;
                int completeCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }

                // Same order as the delete case: the cluster append is stopped first, then onDone
                // runs with the failed count from arg2.
                finishClusterAppend(cluster);

                ClusterAppendCallback callback = cluster.getAppendListener();
                if (callback != null) {
                    callback.onDone(errCode, completeCnt);
                }
                break;
            }
            case MSGID_CLUSTER_BURSTEDIT_PREPARE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_BURSTEDIT_PREPARE");
                int errCode = msg.arg1;
                int totalCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                ClusterBurstEditCallback callback = cluster.getEditListener();
                if (callback != null) {
                    callback.onPrepare(totalCnt);
                }
                break;
            }
            case MSGID_CLUSTER_BURSTEDIT_DELETEITEM:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_BURSTEDIT_DELETEITEM");
                int errCode = msg.arg1;
                int deletedCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                ClusterBurstEditCallback callback = cluster.getEditListener();
                if (callback != null) {
                    callback.onItemDeleted(0, errCode, deletedCnt);
                }
                break;
            }
            case MSGID_CLUSTER_BURSTEDIT_RENAMEITEM:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_BURSTEDIT_RENAMEITEM");
                int errCode = msg.arg1;
                int renamedCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                ClusterBurstEditCallback callback = cluster.getEditListener();
                if (callback != null) {
                    callback.onItemRenamed(0, errCode, renamedCnt);
                }
                break;
            }
            case MSGID_CLUSTER_BURSTEDIT_DATACHG:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_BURSTEDIT_DATACHG");
                int errCode = msg.arg1;
                int burstCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                break;
            }
            case MSGID_CLUSTER_BURSTEDIT_DONE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_CLUSTER_BURSTEDIT_DONE");
                int errCode = msg.arg1;
                int burstCnt = msg.arg2;
                MediaCluster cluster = (MediaCluster) msg.obj;
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }

                // Same order again for burst editing; burstCnt is 0 because the done message never
                // sets arg2.
                finishClusterBurstEditing(cluster);

                ClusterBurstEditCallback callback = cluster.getEditListener();
                if (callback != null) {
                    callback.onDone(errCode, burstCnt);
                }
                break;
            }
            case MSGID_GALLERY_LOAD_GROUP:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_PICKER_LOAD_GROUP");
                int errCode = msg.arg1;
                MediaPicker picker = (MediaPicker) msg.obj;
                PickerLoadCallback callback = picker.getAlbumObserver();
                if (callback != null) {
                    callback.onLoadGroup(errCode);
                }
                break;
            }
            case MSGID_GALLERY_LOAD_DONE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_PICKER_LOAD_DONE");
                int errCode = msg.arg1;
                MediaPicker picker = (MediaPicker) msg.obj;

                // Picker load-done flags reload as valid before the picker's observer hears
                // onLoadDone.
                notifyDataChangedAsync();
                PickerLoadCallback callback = picker.getAlbumObserver();
                if (callback != null) {
                    callback.onLoadDone(errCode);
                }
                break;
            }
            case MSGID_DBRELOAD_DONE:
            {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_DBRELOAD_DONE");
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                break;
            }
            case MSGID_DATA_CHANGED: {
                if (AppConfig.isDebug())
                    Log.d(TAG, "<onMessage> MSGID_DATA_CHANGED");
                if (dataChangeCallback != null) {
                    dataChangeCallback.onDataChanged();
                }
                break;
            }
        }
    }

    /**
     * Both observers are created and registered whenever either is null, so after the first
     * cluster or picker later calls do nothing. notifyForDescendants is true, so changes under the
     * URIs also trigger onChange; with a null Handler, onChange runs on the thread delivering the
     * notification rather than on a Looper.
     */
    private void registerContentObservers() {
        if (imageObserver == null || videoObserver == null) {
            imageObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<ContentObserver.onChange> [IMAGE]");
                    onDbChanged();
                }
            };
            contentResolver.registerContentObserver(AppConfig.imageUri,
                    true, imageObserver);

            videoObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    if (AppConfig.isDebug())
                        Log.d(TAG, "<ContentObserver.onChange> [VIDEO]");
                    onDbChanged();
                }
            };
            contentResolver.registerContentObserver(AppConfig.videoUri,
                    true, videoObserver);
            if (AppConfig.isDebug())
                Log.d(TAG, "<startObserver> start content observer");
        }
    }

    /**
     * Sets the reloader's reload-valid flag to true; called when a view closes or a task or load
     * ends.
     */
    private void notifyDataChangedAsync() {
        if (dbReloader != null) {
            dbReloader.setReloadValid(true);
        }
    }

    /**
     * Sets the reloader's reload-valid flag to false; called when a view opens or a task starts.
     */
    private void notifyDataChanged() {
        if (dbReloader != null) {
            dbReloader.setReloadValid(false);
        }
    }

    /**
     * Returns AddressDB.getCurrentLanguageId() unchanged.
     */
    public static int getCurrentSetCount() {
        return AddressDB.getCurrentLanguageId();
    }

    /**
     * Reads from the address cache by language id and address id; addressCache is created in
     * initialize, so this needs initialize to have run.
     */
    public String getAddress(int languageId, int addressId) {
        return addressCache.getAddress(languageId, addressId);
    }

    /**
     * Stores the string in the cache under the same language and address id pair that getAddress
     * reads.
     */
    public void setAddress(int languageId, int addressId, String address) {
        addressCache.putAddress(languageId, addressId, address);
    }

    /**
     * Callers run this while holding the lock, so the cache is pruned against the same item set
     * they just updated.
     */
    private void updateAddress(AlbumSet albumMedia) {
        if (AppConfig.isDebug())
            Log.d(TAG, "<updateAddress> update address");
        addressCache.pruneCache(albumMedia.getItems());
    }
}
