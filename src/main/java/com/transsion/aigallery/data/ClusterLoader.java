/*
 * Works out which album and item to open, from either a bucket id or a content uri, and then, when
 * needed, reads every image and video from the media database into a new AlbumSet on a background
 * thread. startLoad stores the request, and begin() starts run(). run() first looks in the shared
 * AlbumSet under MediaDataManager.lock. When the target is found there, it clones it and skips
 * database loading; otherwise it queries MediaDB. Results reach LoadListener in stages: album and
 * item resolution, per-item and per-batch progress for the target bucket, and a final
 * onLoadFinished.
 */
package com.transsion.aigallery.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class ClusterLoader extends ClusterOperator {

    /**
     * Callbacks come from the worker thread. resType carries the entry kind chosen in run(): 0 for
     * a bucket id, 1 for an item id in the uri, 2 for an unknown uri, and 65535 for anything else.
     */
    public interface LoadListener {
        void onAlbumResolved(int errCode, int resType, MediaAlbum album);
        void onItemResolved(int errCode, int resType, MediaItem item);
        void onItemLoaded(int errCode, int resType, MediaItem item);
        void onBatchLoaded(int errCode, int resType, AlbumSet albums);
        void onLoadFinished(int errCode, int resType, AlbumSet albums);
    }

    private int bucketId;
    private Uri uri;
    private String albumName;

    private LoadListener listener;
    /**
     * The shared set, which run() only searches and clones from while holding
     * MediaDataManager.lock; loaded results go into a separate set.
     */
    private AlbumSet store;

    /**
     * Only stops the worker and leaves the request fields as they are. run() calls it at its end,
     * when running is already false, so there it does nothing.
     */
    public int cancel() {
        stopAndWait();
        return 0;
    }

    /**
     * A nonzero bucketId selects the album path; when it is 0, uri decides. albumName is only
     * passed to the item built for an unknown uri.
     */
    public int startLoad(Context context, int bucketId, Uri uri,
                         String albumName, AlbumSet albums, LoadListener listener) {
        this.context = context;
        this.resolver = this.context.getContentResolver();
        this.listener = listener;
        this.bucketId = bucketId;
        this.uri = uri;
        this.albumName = albumName;
        this.store = albums;

        PathUtils.checkNotNull(this.resolver);
        PathUtils.checkNotNull(this.listener);

        if (AppConfig.isLogEnabled()) {
            if (this.uri != null) {
                Log.d("AiGallery/ClusterLoader", "<startRun> uri=" + this.uri + ", start threading...");
            } else {
                Log.d("AiGallery/ClusterLoader", "<startRun> bucketId=" + this.bucketId + ", start threading...");
            }
        }

        begin();
        return 0;
    }

    @Override
    public void run() {
        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClusterLoader","<run> ==>Enter, thread begin...");
        }

        long beginTime = System.currentTimeMillis();

        MediaAlbum album = null;
        MediaItem item = null;
        int itemErrCode = 0;
        int uriType;

        // targetBucketId is the bucket loaded first, with callbacks. It stays 0, which skips
        // loading, unless a bucket id was given or an item was found in the database.
        int targetBucketId = this.bucketId;
        boolean loadNeeded = true;

        if (this.bucketId != 0) {
            uriType = 0;

            // A hit in the shared set sets loadNeeded to false, so no database pass runs and
            // onLoadFinished later gets null.
            synchronized(MediaDataManager.lock) {
                MediaAlbum albumInstance = this.store.findAlbum(this.bucketId);
                if (albumInstance != null) { //album already initiated
                    if (AppConfig.isLogEnabled()) {
                        Log.d("AiGallery/ClusterLoader", "<run> normal entry, clone from global");
                    }

                    album = albumInstance.cloneAlbum();

                    loadNeeded = false;//need not to load from media db
                }
            }

            if (album == null) {
                album = MediaDB.queryAlbum(this.resolver, this.bucketId);
            }

            // When neither the shared set nor the database knows the bucket, the album is built
            // from the user album records, so onAlbumResolved gets a non-null album here.
            if (this.listener != null) {
                if (album == null) {
                    album = buildAlbumFromBucket(this.bucketId);
                }

                listener.onAlbumResolved(0, 0, album);
            }
        } else {
            MediaUriParser uriParser = new MediaUriParser(this.uri);

            // An unknown uri gets a one-item album. Its id is a case-insensitive hash of the uri
            // string, its name and path are that string, and no database read follows.
            if (uriParser.isUnknownUri()) {//move from unknown uri
                String albumPath = uriParser.getUri().toString();
                item = new MediaItem(uriParser.getUri(), this.albumName);
                uriType = 2;
                loadNeeded = false;

                int albumId = PathUtils.caseInsensitiveHash(albumPath);

                album = new MediaAlbum(
                        albumId, albumPath, albumPath, 4);

                AlbumSet.insertItemToAlbum(null, album, item);

                if (this.listener != null) {
                    this.listener.onAlbumResolved(
                            0, 2, album);
                    this.listener.onItemResolved(
                            0, 2, item);
                }
            } else if (uriParser.getItemId() != -1) {//move from media database
                MediaAlbum albumRef;
                synchronized(MediaDataManager.lock) {
                    albumRef = this.store.findAlbumByItem(uriParser.getItemId());
                }

                if (albumRef != null) {
                    if (AppConfig.isLogEnabled()) {
                        Log.d("AiGallery/ClusterLoader", "<run> external entry, clone from global");
                    }
                    loadNeeded = false;//need not to load from media db

                    synchronized(MediaDataManager.lock) {
                        item = albumRef.findItemById(uriParser.getItemId());
                        PathUtils.checkNotNull(item);

                        item = new MediaItem(item);

                        album = albumRef.cloneAlbum();
                    }

                    if (this.listener != null) {
                        listener.onAlbumResolved(0, 1, album);
                    }
                } else {
                    // When the item is not in the shared set, the uri's type picks the image,
                    // video or generic query.
                    if (uriParser.isImageItem()) {
                        item = MediaDB.queryImageItem(this.resolver, uriParser.getItemId());
                    } else if (uriParser.isVideoItem()) {
                        item = MediaDB.queryVideoItem(this.resolver, uriParser.getItemId());
                    } else {
                        item = MediaDB.queryItem(this.resolver, uriParser.getItemId());
                    }

                    // A missing item gives error 12. targetBucketId stays 0, so nothing is loaded,
                    // but loadNeeded stays true, and onLoadFinished still gets the new,
                    // never-loaded set along with this code.
                    if (item == null) {
                        itemErrCode = 12;
                        Log.e("AiGallery/ClusterLoader", "<run> [ERROR] fail to find item, itemId=" +
                                uriParser.getItemId());
                    } else {
                        // The found item's own bucket becomes the load target. A provisional album
                        // is made from its bucket name and the parent folder of its file.
                        targetBucketId = item.getBucketId();
                        String filePath = item.getFilePath();
                        album = new MediaAlbum(
                                targetBucketId,
                                item.getBucketDisplayName(),
                                PathUtils.getParentPath(filePath),
                                4);

                        if (this.listener != null) {
                            this.listener.onAlbumResolved(
                                    0, 1, album);
                        }
                    }
                }

                // This runs on every item-id path: after a shared-set hit item is non-null, and
                // after a failed query it is null.
                if (this.listener != null) {
                    this.listener.onItemResolved(itemErrCode, 1,
                            item);
                }
                uriType = 1;
            } else {//move from other
                // Any other uri resolves no album or item and loads nothing, yet loadNeeded stays
                // true, so onLoadFinished receives the unloaded set.
                targetBucketId = 0;
                uriType = 65535;
            }
        }

        // Results always go into this new set, never into the shared store. On a normal end with a
        // listener the set is handed over; otherwise it is cleared.
        AlbumSet mergedStore = new AlbumSet(this.context);

        // Four passes fill the set after loadAlbums: first images and videos of the target bucket
        // with listener callbacks, then images and videos of all other buckets without them. Each
        // pass starts only if no stop was requested.
        if (targetBucketId != 0 && loadNeeded) {//normal entry
            MediaDB db = new MediaDB();
            int itemCnt;
            mergedStore.loadAlbums();

            if (this.running) {//image item
                long beginTime1 = System.currentTimeMillis();
                db.initWithContainBucket(this.resolver, false, targetBucketId);
                itemCnt = loadItems(db, uriType, true, mergedStore);
                db.release();
                long endTime1 = System.currentTimeMillis();
                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClusterLoader", "<run> read bucket images, " +
                            "itemCnt=" + itemCnt + ", costTime=" + (endTime1 - beginTime1));
                }
            } else {
                itemCnt = 0;
            }

            if (this.running) {//video item
                long beginTime1 = System.currentTimeMillis();
                db.initWithContainBucket(this.resolver, true, targetBucketId);
                int count = loadItems(db, uriType, true, mergedStore);
                db.release();
                itemCnt += count;
                long endTime1 = System.currentTimeMillis();
                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClusterLoader", "<run> read bucket videos, " +
                            "itemCnt=" + count + ", costTime=" + (endTime1 - beginTime1));
                }
            }

            if (this.running) {//image item
                long beginTime1 = System.currentTimeMillis();
                db.initWithExceptBucket(this.resolver, false, targetBucketId);
                int count = loadItems(db, uriType, false, mergedStore);
                db.release();
                itemCnt += count;
                long endTime1 = System.currentTimeMillis();
                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClusterLoader", "<run> read except bucket images, " +
                            "itemCnt=" + count + ", costTime=" + (endTime1 - beginTime1));
                }
            }

            if (this.running) {//video item
                long beginTime1 = System.currentTimeMillis();
                db.initWithExceptBucket(this.resolver, true, targetBucketId);
                int count = loadItems(db, uriType, false, mergedStore);
                db.release();
                itemCnt += count;
                long endTime1 = System.currentTimeMillis();
                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClusterLoader", "<run> read except bucket videos, " +
                            "itemCnt=" + count + ", costTime=" + (endTime1 - beginTime1));
                }
            }

            // Album order is updated even after a stop, but burst grouping runs only if the load
            // was not stopped.
            mergedStore.updateAlbumOrder();
            if (this.running) {//load burst cluster
                mergedStore.setBurstMode(true);
            }

            long endTime = System.currentTimeMillis();
            if (AppConfig.isLogEnabled()) {
                String timeTxt = String.format(Locale.getDefault(),
                        "<run> reading finished, totalTime=%dms, totalItemCnt=%d",
                        (endTime - beginTime), itemCnt);
                Log.d("AiGallery/ClusterLoader", timeTxt);
            }
        }

        long endTime = System.currentTimeMillis();
        if (AppConfig.isLogEnabled()) {
            String timeTxt = String.format(Locale.getDefault(),
                    "<run> read item or album finished, totalTime=%dms", (endTime - beginTime));
            Log.d("AiGallery/ClusterLoader", timeTxt);
        }

        // If a stop came in, finishedNormally wakes the waiting cancel(); the cancel() below is
        // then a no-op because running is false.
        boolean normally = finishedNormally();
        this.running = false;

        cancel();

        // A stopped load, or a run with no listener, clears the merged set instead of delivering
        // it. When the album came from the shared set or an unknown uri, the listener gets null
        // instead of the set.
        if (this.listener != null && normally) {
            if (loadNeeded) {
                this.listener.onLoadFinished(itemErrCode, uriType, mergedStore);
            } else {
                this.listener.onLoadFinished(itemErrCode, uriType, null);
            }
        } else {
            mergedStore.clearAlbums();
        }

        if (AppConfig.isLogEnabled()) {
            Log.d("AiGallery/ClusterLoader","<run> <==Exit, thread end.");
        }
    }

    /**
     * Reads the records selected by db's last init in pages of 300. Each page starts at the number
     * of items read so far, and every item is inserted into mergedStore. With requestAll true,
     * each item and each page are also reported to the listener. Paging stops when readRecordList
     * returns nonzero, all records are read, or running turns false. For example, 650 records are
     * read as 300, 300 and 50, which brings the offset to 650. Returns the number of items
     * inserted.
     */
    private int loadItems(MediaDB db, int uriType, boolean requestAll, AlbumSet mergedStore) {
        ArrayList<MediaItem> items = new ArrayList<>();
        int total = 0;
        int recordCnt = db.getRecordCount();
        int fetchedCnt;
        int curCnt = 0;
        int fetchCnt = 300;
        do {
            items.clear();
            fetchedCnt = db.readRecordList(curCnt, fetchCnt, items);

            if (items.size() > 0) {
                int count = items.size();
                for (int i = 0; i < count; i++){
                    MediaItem item = items.get(i);
                    if (this.listener != null && requestAll) {
                        listener.onItemLoaded(0, uriType, item);
                    }

                    mergedStore.insertItem(item);
                    total++;
                }

                if (this.listener != null && requestAll) {
                    listener.onBatchLoaded(0, uriType, mergedStore);
                }

                curCnt += items.size();
            }
        } while (fetchedCnt == 0 && curCnt < recordCnt && running);
        items.clear();
        return total;
    }

    /**
     * Builds a placeholder album for a bucket from AppConfig.userAlbums. With no matching record
     * it has type 2 and an empty name and path. The loop has no break, so when several records
     * share the bucket id the last one wins.
     */
    private MediaAlbum buildAlbumFromBucket(int bucketId) {
        int type = 2;
        String albumPath = "";
        String albumName = "";

        int count = AppConfig.userAlbums.size();
        for (int i = 0; i < count; i++) {
            UserAlbumRcd albumRcd = AppConfig.userAlbums.get(i);
            PathUtils.checkNotNull(albumRcd);

            if (bucketId == albumRcd.getBucketId()) {
                albumName = albumRcd.getName();
                albumPath = albumRcd.getPath();
                type = albumRcd.getAlbumType();
            }
        }

        return new MediaAlbum(bucketId, albumName, albumPath, type);
    }
}
