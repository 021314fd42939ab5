/*
 * Loads picker albums from the media store in four passes. It reads images and then videos of the
 * requested bucket, followed by images and then videos of every other bucket. Each record goes to
 * the listener and into a local AlbumSet. That set is handed over through onLoadDone when the run
 * finishes normally, and is cleared otherwise. run checks running before each pass and after each
 * page, so a stop takes effect at the next check.
 */
package com.transsion.aigallery.data;

import android.content.Context;
import android.util.Log;

import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class PickerLoader extends ClusterOperator {

    private int bucketId;

    // App相关
    private PickerLoaderListener listener;

    /**
     * Context, resolver, listener and bucket are stored before begin because run reads them; the
     * method always returns 0.
     */
    public int startLoad(Context ctx, int bucketId, PickerLoaderListener listener) {
        this.context = ctx;
        this.resolver = context.getContentResolver();
        this.listener = listener;
        this.bucketId = bucketId;

        PathUtils.checkNotNull(resolver);
        PathUtils.checkNotNull(this.listener);

        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/PickerLoader", "<startRun> bucketId=" + bucketId + ", start threading...");
        }
        begin();
        return 0;
    }

    public int stopLoad() {
        stopAndWait();
        return 0;
    }

    @Override
    public void run() {

        //加载数据并返回
        final AlbumSet ablums = new AlbumSet(context);
        // One MediaDB is reused for all passes; each pass releases it before the next init.
        final MediaDB mediaDB = new MediaDB();
        int totalCount = 0;

        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/PickerLoader", "<run> ==>Enter, picker loading thread begin...");
        }

        long startTime = System.currentTimeMillis();

        //加载文件夹数据
        ablums.loadAlbums();

        //开始读取图片
        if (running) {

            long startMs = System.currentTimeMillis();
            mediaDB.initWithContainBucket(resolver, false, this.bucketId);
            // true marks the requested bucket's passes, the only ones that raise onLoadGroup.
            int oneCount = readRecords(mediaDB, true, ablums);
            mediaDB.release();
            totalCount += oneCount;
            long endMs = System.currentTimeMillis();

            if (AppConfig.isDebugEnabled()) {
                Log.d("AiGallery/PickerLoader", "<run> read bucket images, itemCnt=" + oneCount
                        + ", costTime=" + (endMs - startMs));
            }
        }

        //开始读取视频
        if (running) {
            long startMs = System.currentTimeMillis();
            mediaDB.initWithContainBucket(resolver, true, this.bucketId);
            int oneCount = readRecords(mediaDB, true, ablums);
            mediaDB.release();
            totalCount += oneCount;
            long endMs = System.currentTimeMillis();

            if (AppConfig.isDebugEnabled()) {
                Log.d("AiGallery/PickerLoader", "<run> read bucket videos, itemCnt=" + oneCount
                        + ", costTime=" + (endMs - startMs));
            }
        }

        //开始读取图片 -- 其他文件夹
        if (running) {

            long startMs = System.currentTimeMillis();
            mediaDB.initWithExceptBucket(resolver, false, this.bucketId);
            int oneCount = readRecords(mediaDB, false, ablums);
            mediaDB.release();
            totalCount += oneCount;
            long endMs = System.currentTimeMillis();

            if (AppConfig.isDebugEnabled()) {
                Log.d("AiGallery/PickerLoader", "<run> read except bucket images, itemCnt=" + oneCount
                        + ", costTime=" + (endMs - startMs));
            }
        }


        //开始读取视频 -- 其他文件夹
        if (running) {
            long startMs = System.currentTimeMillis();
            mediaDB.initWithExceptBucket(resolver, true, this.bucketId);
            int oneCount = readRecords(mediaDB, false, ablums);
            mediaDB.release();
            totalCount += oneCount;
            long endMs = System.currentTimeMillis();

            if (AppConfig.isDebugEnabled()) {
                Log.d("AiGallery/PickerLoader", "<run> read except bucket videos, itemCnt=" + oneCount
                        + ", costTime=" + (endMs - startMs));
            }
        }

        //更新文件夹顺序等数据
        ablums.updateAlbumOrder();
        // Album order is updated even after a stop; burst mode is set only when the run was not
        // stopped.
        if (running) {
            ablums.setBurstMode(true);
        }

        long endTime = System.currentTimeMillis();

        String.format(Locale.getDefault(), "<run> reading finished, totalTime=%dms, totalItemCnt=%d",
                (endTime - startTime), totalCount);

        // Taken before running is cleared below, so the result reflects how the passes ended.
        boolean okay = finishedNormally();
        //打开停止开关
        running = false;
        //停止退出
        stopLoad();

        // With no listener, or after an abnormal finish, the set is cleared instead of handed
        // over.
        if (this.listener != null && okay) {
            this.listener.onLoadDone(0, ablums);
        } else {
            //没正常加载完毕，回收相册
            ablums.clearAlbums();
        }

        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/PickerLoader", "<run> <==Exit, picker loading thread end.");
        }
    }

    /**
     * Reads pages of 300 from offset 0 and stops when a read returns non-zero, the offset reaches
     * the record count, or running turns false. Example: 700 records come as 300, 300 and 100,
     * ending at offset 700. Returns how many items were inserted.
     */
    private int readRecords(MediaDB mediaDB, boolean isFilter, AlbumSet ablums) {
        final ArrayList<MediaItem> readBufferList = new ArrayList<>();
        int totalCount = mediaDB.getRecordCount();
        int curOffset = 0;
        int count = 0;
        int ret;
        do {
            readBufferList.clear();
            ret = mediaDB.readRecordList(curOffset, 300, readBufferList);
            Log.d("AiGallery/PickerLoader", "<readPickerRecordList> readBufferList.size=" + readBufferList.size());
            if (readBufferList.size() > 0) {
                for (int i = 0; i < readBufferList.size(); ++i) {
                    final MediaItem item = readBufferList.get(i);
                    //TODO：可以取消单条反馈，提高效率。
                    if (listener != null) {
                        // The listener gets the same object that is then inserted here;
                        // MediaPicker copies it before storing.
                        this.listener.onLoadOneItem(0, item);
                    }
                    ablums.insertItem(item);
                    count++;
                }

                // One group notice per page, and only for the requested bucket.
                if (listener != null && isFilter) {
                    this.listener.onLoadGroup(0);
                }
                curOffset += readBufferList.size();
            }
        } while (ret == 0 && curOffset < totalCount && running);
        readBufferList.clear();

        return count;
    }

    public interface PickerLoaderListener {
        void onLoadDone(int retCode, AlbumSet ablums);

        void onLoadOneItem(int retCode, MediaItem item);

        void onLoadGroup(int retCode);
    }
}
