/*
 * Keeps a picker's own copy of the album set and tracks which items are selected in it. initialize
 * creates an empty set, then startAlbumLoad does one of two things. If the global set already has
 * the requested album, it copies that set at once; otherwise it starts a PickerLoader, whose
 * callbacks stream items in and finally report the loaded set. Every read or change of the album
 * set runs under lock, because loader callbacks arrive from PickerLoader.run while the screen
 * queries or selects. uninitialize stops any loader and drops the set and listener, so initialize
 * must run again before further use.
 */
package com.transsion.aigallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class MediaPicker implements PickerLoader.PickerLoaderListener {
    // App相关
    private Context context = null;
    private ContentResolver contentResolver = null;

    private int mediaType;
    /**
     * Public so callers can hold it across several calls; startAlbumLoad nests this lock inside
     * MediaDataManager.lock.
     */
    public final Object lock = new Object();
    /**
     * Replaced rather than edited by the two apply methods; null after uninitialize.
     */
    private AlbumSet albumSet;
    /**
     * Non-null only while a load runs; isLoading reads it, and startAlbumLoad refuses a second
     * load with code 5.
     */
    private PickerLoader loader = null;
    private MediaPickerListener listener = null;

    private MediaDataManager.PickerLoadCallback albumObserver = null;

    /**
     * 构造函数，类型可以传参。
     */
    MediaPicker(int type) {
        //设置需要加载的类型。
        this.mediaType = type;
    }

    /**
     * The mediaType argument picks the album to load; the field of the same name set by the
     * constructor is left as it was. Returns 0 when the global set is copied, 5 when a load is
     * already running, and otherwise startLoad's result.
     */
    int initialize(Context context, int mediaType, AlbumSet ablums, MediaPickerListener listener) {
        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/MediaPicker", "<initialize> ==>Enter");
        }
        this.context = context;
        this.contentResolver = this.context.getContentResolver();

        this.listener = listener;
        // Must exist before startAlbumLoad runs: the apply methods read and clear the current set,
        // and onLoadOneItem inserts into it.
        this.albumSet = new AlbumSet(context);

        int ret = startAlbumLoad(context, mediaType, ablums);
        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/MediaPicker", "<initialize> <==Exit");
        }
        return ret;
    }

    int uninitialize() {
        //停止加载并清除
        stopLoader();
        if (albumSet != null) {
            albumSet.clearAlbums();
            albumSet = null;
        }
        context = null;
        contentResolver = null;
        listener = null;
        albumObserver = null;
        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/MediaPicker", "<uninitialize> finished");
        }

        return 0;
    }

    void setAlbumObserver(MediaDataManager.PickerLoadCallback albumObserver) {
        this.albumObserver = albumObserver;
    }

    MediaDataManager.PickerLoadCallback getAlbumObserver() {
        return this.albumObserver;
    }

    /**
     * 根据文件夹ID和类型找到对应文件夹
     *
     * @param clusterIndex 文件夹ID
     * @param filter       类型
     * @return 文件夹
     */
    public AlbumItem getAlbum(int clusterIndex, MediaItem.MediaItemFilter filter) {
        synchronized (lock) {
            // Looks the album up by bucket id; unknown ids give null, otherwise the album's item
            // view through filter.
            MediaAlbum album = albumSet.findAlbum(clusterIndex);
            if (album != null) {
                return album.getAlbumItem(filter);
            }
            return null;
        }
    }

    /**
     * 应用给定的相册列表，对当前持有相册列表进行更新。
     *
     * @param albumSet 提供更新的相册列表
     */
    void applyAlbumSet(AlbumSet albumSet) {
        synchronized (lock) {
            // Works on a copy, so the caller's set is never shared with this picker. Burst flags
            // are carried over from the old set before that set is cleared.
            AlbumSet otherSet = albumSet.copy();
            otherSet.syncBurstFlags(this.albumSet);
            this.albumSet.clearAlbums();
            this.albumSet = otherSet;
            this.albumSet.resetAlbums();
        }
    }

    /**
     * 应用给定的相册列表，对当前持有相册列表进行更新，并重新加载相册。
     *
     * @param albumSet 提供更新的相册列表
     */
    void applyAlbumSetAndNotify(AlbumSet albumSet) {
        // Same steps as applyAlbumSet, plus reloadAlbums on the new copy before the reset.
        synchronized (lock) {
            AlbumSet otherSet = albumSet.copy();
            otherSet.syncBurstFlags(this.albumSet);
            this.albumSet.clearAlbums();
            this.albumSet = otherSet;
            this.albumSet.reloadAlbums();
            this.albumSet.resetAlbums();
        }
    }

    void updateItem(MediaItem item) {
        synchronized (lock) {
            albumSet.updateBurstItemHead(item);
        }
    }

    void addItem(MediaItem item) {
        synchronized (lock) {
            albumSet.removeMediaItem(item);
        }
    }

    void removeItem(MediaItem item) {
        synchronized (lock) {
            albumSet.insertItem(item);///插空位
        }
    }

    void removeAlbum(int bucketId) {
        synchronized (lock) {
            albumSet.removeAlbum(bucketId);
        }
    }

    void removeEmptyAlbums() {
        synchronized (lock) {
            albumSet.removeEmptyAlbums();
        }
    }

    int getAlbumItemCount(int idx) {
        int cnt = 0;
        synchronized (lock) {
            cnt = albumSet.moveAlbumToPrimaryList(idx);
        }
        return cnt;
    }

    int getAlbumSize(int idx) {
        int cnt = 0;
        synchronized (lock) {
            cnt = albumSet.moveAlbumToOtherList(idx);
        }
        return cnt;
    }

    /**
     * 启动文件夹加载。
     *
     * @param ctx   应用上下文环境
     * @param type  文件夹ID
     * @param media 全局的文件夹
     * @return 启动结果
     */
    int startAlbumLoad(Context ctx, int type, AlbumSet media) {
        //有了就直接抄
        MediaAlbum alb = null;
        // The global set is searched under MediaDataManager.lock, and the copy is made with both
        // locks held, so the global set cannot change mid-copy.
        synchronized (MediaDataManager.lock) {
            alb = media.findAlbum(type);
        }
        // When the album is already in the global set, no loader starts, and the listener hears
        // onAlbumLoaded with code 0 and a null set. Listeners must therefore accept null there.
        if (alb != null) {
            synchronized (MediaDataManager.lock) {
                applyAlbumSetAndNotify(media);
            }
            if (listener != null) {
                listener.onAlbumLoaded(this, 0, null);
            }
            Log.e("AiGallery/MediaPicker", "<startAlbumLoad> clone global albumSet directly");
            return 0;
        }

        if (loader != null) {
            Log.e("AiGallery/MediaPicker", "<startAlbumLoad> [ERROR] loading is ongoing");
            return 5;
        }

        //全局没有就直接去取
        loader = new PickerLoader();
        // The loader reports back through onLoadOneItem, onLoadGroup and onLoadDone on this
        // object.
        return loader.startLoad(ctx, type, this);
    }

    int stopLoader() {
        int ret = 0;
        if (loader != null) {
            ret = loader.stopLoad();
            loader = null;
        }
        return ret;
    }

    boolean isLoading() {
        return (loader != null);
    }

    @Override
    public void onLoadOneItem(int errCode, MediaItem item) {
        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/MediaPicker", "<onPickerLoadOneItem> errCode=" + errCode);
        }
        if (errCode == 0) {
            synchronized (lock) {
                // Each streamed item is copied before insertion, so this picker's set never holds
                // the object the loader also puts into its own set.
                final MediaItem cloneItem = new MediaItem(item);
                albumSet.insertItem(cloneItem);
            }
        }
    }

    @Override
    public void onLoadGroup(int errCode) {
        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/MediaPicker", "<onPickerLoadGropup> errCode=" + errCode);
        }
        //TODO: 可以做到按分组反馈

        if (this.listener != null) {
            // Raised only during the loader's passes over the requested bucket, once per page it
            // reads there.
            this.listener.onGroupLoaded(this, errCode);
        }
    }

    @Override
    public void onLoadDone(int errCode, AlbumSet ablums) {
        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/MediaPicker", "<onPickerLoadDone> errCode=" + errCode);
            if (ablums != null) {
                Log.d("AiGallery/MediaPicker", "<onPickerLoadDone> albumCount=" + ablums.getAlbumCount());
            }
        }
        //停止退出
        stopLoader();
        //到这里加载数据完毕
        if(ablums !=null) {
            ablums.dumpAlbums();
        }
        if (listener != null) {
            listener.onAlbumLoaded(this, errCode, ablums);
        }
    }

    /**
     * 选中指定的媒体条目。
     * 如果对应的文件夹不存在则不执行任何操作并返回错误码12。
     *
     * @param item 表示要选中的媒体条目
     */
    public int selectItem(MediaItem item) {
        synchronized (lock) {
            // Albums are found by the item's bucket id; 12 means no such album, otherwise the
            // album's own result code is returned.
            MediaAlbum album = albumSet.findAlbum(item.getBucketId());
            if (album == null) {
                Log.e("AiGallery/MediaPicker", String.format(Locale.getDefault(),
                        "<selectItem> [ERROR] fail to found album, clusterIndex=%d", item.getBucketId()));
                return 12;
            }
            return album.selectMediaItem(item);
        }
    }

    /**
     * 解除选中指定的媒体条目。
     * 如果对应的文件夹不存在则不执行任何操作并返回错误码12。
     *
     * @param item 表示要解除选中的媒体条目
     */
    public int unselectItem(MediaItem item) {
        synchronized (lock) {
            MediaAlbum album = albumSet.findAlbum(item.getBucketId());
            if (album == null) {
                Log.e("AiGallery/MediaPicker", String.format(Locale.getDefault(),
                        "<unselectItem> [ERROR] fail to found album, clusterIndex=%d", item.getBucketId()));
                return 12;
            }
            return album.unselectMediaItem(item);
        }
    }

    /**
     * 解除选中指定文件夹内所有已选中的媒体条目。
     * 如果指定文件夹不存在则返回错误码12。
     *
     * @param bucketId 表示要解除选中所有已选中媒体条目的文件夹ID
     */
    public int unselectAlbum(int bucketId) {
        synchronized (lock) {
            MediaAlbum album = albumSet.findAlbum(bucketId);
            if (album != null) {
                album.unselectAll();
            } else {
                Log.e("AiGallery/MediaPicker", "<unselectAlbum> [ERROR] cannot found album by bucketId " + bucketId);
                return 12;
            }
            return 0;
        }
    }

    /**
     * 获取选中的媒体条目。
     *
     * @return 表媒体条目列表
     */
    public ArrayList<MediaItem> getSelectedItems() {
        synchronized (lock) {
            return albumSet.getItems().getBurstHeads();
        }
    }

    /**
     * 适配器加载监听器
     */
    public interface MediaPickerListener {
        /**
         * 一组数据加载结束时通知。
         *
         * @param Picker 加载Picker
         * @param error  是否加载出错
         */
        void onGroupLoaded(MediaPicker Picker, int error);

        /**
         * 加载数据结束时通知。
         *
         * @param Picker  加载Picker
         * @param error   是否加载出错
         * @param albumSet Picker集合
         */
        void onAlbumLoaded(MediaPicker Picker, int error, AlbumSet albumSet);
    }
}
