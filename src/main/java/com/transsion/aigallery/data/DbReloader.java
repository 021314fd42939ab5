/*
 * Runs a background loop that rebuilds the whole album set from the media database after each
 * dirty notification and hands the result to a listener. notifyDirty bumps a version counter under
 * waitLock, and the loop compares it with the last applied version, waiting up to five minutes
 * while they match. A reload runs only while the valid flag is set, and setReloadValid first stops
 * any reload in flight. ReloadTask's active flag is checked between records, so a stop cuts
 * reading short and the partial set is thrown away. startRun must come first, since it stores the
 * resolver and listener the loop uses.
 */
package com.transsion.aigallery.data;

import android.content.Context;
import android.util.Log;

import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

public class DbReloader extends ClusterOperator
{
    /**
     * DBReloader的回调接口，在DB reload成功后回调
     */
    public interface ReloadListener
    {
        void onReload(int albumCnt, AlbumSet albumSet);
    }

    // reload通知版本和已更新版本
    private final Object waitLock = new Object();
    /**
     * A mismatch between these two means a reload is pending; several notifyDirty calls during one
     * reload collapse into a single further pass, because only the latest notifyVersion is taken.
     */
    private long notifyVersion = 0;
    private long updatedVersion = 0;

    private ReloadListener listener;
    private MediaDataManager host = null;

    // reload有效标志
    private final Object validLock = new Object();
    private final Object stopLock = new Object();
    private boolean reloadValid = false;

    private ReloadTask reloadTask = new ReloadTask();

    /**
     * Stores the context, resolver and listener, passes the resolver and listener to
     * PathUtils.checkNotNull, then calls begin to start the loop; the return value is always 0.
     */
    int startRun(Context context, MediaDataManager hub, ReloadListener listener)
    {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.listener = listener;

        PathUtils.checkNotNull(this.resolver);
        PathUtils.checkNotNull(this.listener);
        this.host = hub;

        if (AppConfig.isDebugMode())
            Log.d("AiGallery/DBReloader", "<startRun> start DBReload threading...");
        begin();
        return 0;
    }

    /**
     * 通知有数据DB发生变化，待reload重排更新
     */
    void notifyDirty() {
        // Incrementing and notifying under waitLock wakes a loop blocked in wait, and it then sees
        // the new version.
        synchronized (waitLock) {
            ++notifyVersion;
            waitLock.notifyAll();
        }
        if (AppConfig.isDebugMode())
            Log.d("AiGallery/DBReloader", "<DBReloader.notifyDirty> notify dirty, mNotifyVersion=" + notifyVersion
                    + ", mUpdatedVersion=" + updatedVersion);
    }

    /**
     * 停止内部reload task，并设置有效标记
     */
    void setReloadValid(boolean valid) {
        // Stopping first clears the task's active flag so an ongoing reload stops reading, and
        // waits up to about a second for it before the flag changes.
        reloadTask.stop();
        synchronized (validLock) {
            reloadValid = valid;
        }
        if (AppConfig.isDebugMode())
            Log.d("AiGallery/DBReloader", "<setReloadValid> mReloadValid=" + reloadValid);
    }

    /**
     * 返回reload有效标记
     */
    boolean isReloadValid() {
        synchronized (validLock) {
            return reloadValid;
        }
    }

    @Override
    public void run()
    {
        runLoop();
    }

    private void runLoop()
    {
        if (AppConfig.isDebugMode())
            Log.d("AiGallery/DBReloader", "<DBReloader.taskProcess> ==>Enter, reload thread begin...");

        for (;running;) {
            // wait for dirty notification
            long localVersion = -1L;
            // The check and the wait share the lock with notifyDirty, so a notification between
            // them cannot be lost; after waking by notify, timeout or interrupt the versions are
            // compared again. Example: notify=3, updated=3 waits; notifyDirty makes notify=4, so
            // localVersion becomes 4.
            synchronized (waitLock) {
                if (notifyVersion != updatedVersion) {
                    // 有新的通知版本，需要reload
                    localVersion = notifyVersion;
                    if (AppConfig.isDebugMode())
                        Log.d("AiGallery/DBReloader", String.format(Locale.getDefault(),
                                "<DBReloader.taskProcess> notifyVer=%d, updatedVer=%d, need reloading",
                                notifyVersion, updatedVersion));
                } else {
                    try {
                        waitLock.wait(5*60*1000L); // 5minutes
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("AiGallery/DBReloader", "<DBReloader.taskProcess> [EXCEPTION] wait dirty notification");
                    }

                    if (notifyVersion != updatedVersion) {
                        localVersion = notifyVersion; // need reload
                    } else {
                        localVersion = -1L; // no reload
                    }
                    if (AppConfig.isDebugMode())
                        Log.d("AiGallery/DBReloader", String.format(Locale.getDefault(),
                                "<DBReloader.taskProcess> wakeup, notifyVer=%d, updatedVer=%d",
                                notifyVersion, updatedVersion));
                }
            }
            if (localVersion == -1) {
                // 本次数据已经更新，直接跳过
                continue;
            }

            // not reload valid, just wait
            if (!isReloadValid()) {
                // While invalid the pending version stays unapplied, so the loop polls every 500
                // ms until reloads are enabled again.
                delay(500);
                continue;
            }

            // reload
            reloadTask.arm();
            // doReload returns null if active was cleared mid-way; the stop that follows returns
            // quickly because doReload has already reset the busy flag.
            AlbumSet snapshot = reloadTask.doReload();
            reloadTask.stop();

            // step2.5: if already stopped, give up update datamanager with older Data
            if (!isReloadValid())  {
                // Validity is checked again because setReloadValid(false) may have arrived while
                // the reload ran.
                delay(500);
                continue;
            }

            // step3: replace data to hub and notify
            if (running && listener != null && isReloadValid()) {
                // The listener receives the new set with an album count of 0; a set that is not
                // delivered has its albums cleared.
                if (snapshot != null)
                    listener.onReload(0, snapshot);
            } else {
                // release discarded oldAlbums
                if (snapshot != null)
                    snapshot.clearAlbums();
            }

            synchronized (waitLock) {
                // updatedVersion takes the version read before the reload, not the current
                // notifyVersion, so notifications that came during the reload trigger another
                // pass; a null snapshot leaves the version pending for a retry.
                if (isReloadValid() && snapshot != null)
                    // 用最新的mNotifyVersion
                    updatedVersion = localVersion;
            }

            if (AppConfig.isDebugMode())
                Log.d("AiGallery/DBReloader", String.format(Locale.getDefault(),
                        "<DBReloader.taskProcess> finished Reload Once, notifyVer=%d, updatedVer=%d",
                        notifyVersion, updatedVersion));

            // reload已无效，稍等再继续
            if (!isReloadValid())
                delay(500);
        }

        running = false;
        stopAndWait();

        if (AppConfig.isDebugMode())
            Log.d("AiGallery/DBReloader", "<DBReloader.taskProcess> <==Exit, thread end.");
    }

    private void delay(long msec) {
        try {
            // Interrupts are logged and swallowed, so the caller carries on as if the delay had
            // completed.
            sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("AiGallery/DBReloader", "<DBReloader.reloadDelay> [EXCEPTION] sleep");
        }
    }

    /**
     * reload操作的异步task
     */
    private class ReloadTask {
        /**
         * busyFlag is 1 from arm until doReload finishes; active says whether reading may
         * continue; both are read and written only under this lock.
         */
        private final Object lock = new Object();
        private int busyFlag = 0;
        private boolean active = false;

        void arm() {
            synchronized (lock) {
                busyFlag = 1;
                active = true;
            }
        }

        /**
         * Clears active and polls every 50 ms until busyFlag is 0, giving up after about one
         * second. Example: if the reload needs 3 s more, stop returns after roughly 1 s while the
         * reload finishes its current record.
         */
        void stop() {
            long startTime = System.currentTimeMillis();
            if (AppConfig.isDebugMode()) Log.d("AiGallery/DBReloader", "<stop> stopping reload...");

            boolean busy = false;
            synchronized (lock) {
                active = false;
                busy = (busyFlag != 0);
            }
            long preTime = System.currentTimeMillis();
            while (busy) {
                delay(50);
                if (System.currentTimeMillis() - preTime > 1000) {
                    if (AppConfig.isDebugMode()) Log.d("AiGallery/DBReloader", "<stop> [WARNING] wait stop timeout");
                    break;
                }
                // update busyFlag
                synchronized (lock) {
                    active = false;
                    busy = (busyFlag != 0);
                }
            }

            long endTime = System.currentTimeMillis();
            if (AppConfig.isDebugMode()) Log.d("AiGallery/DBReloader", "<stop> reload stopped, waitTime=" + (endTime-startTime));
        }

        boolean isActive() {
            synchronized (lock) {
                return active;
            }
        }

        /**
         * 对DB进行全量的重载
         */
        AlbumSet doReload() {
            if (AppConfig.isDebugMode()) Log.d("AiGallery/DBReloader", "<doReload> -->Begin reloading...");

            long startTime = System.currentTimeMillis();
            // A fresh AlbumSet is loaded and then filled from the database; this same object is
            // what gets returned or cleared.
            AlbumSet oldAlbums = new AlbumSet(context);
            oldAlbums.loadAlbums();

            reloadWholeDb(oldAlbums);

            // replace with new data, check cancel flag
            // clear old data and caches
            AlbumSet result = null;
            // Only a reload that was never stopped gets its album order updated and burst mode
            // set; otherwise the set is cleared and null returned.
            if (isActive()) {
                oldAlbums.updateAlbumOrder();
                oldAlbums.setBurstMode(true);

                result = oldAlbums;   // return new valid oldAlbums
            } else {
                // give up AlbumSet and clear caches
                oldAlbums.clearAlbums();
            }

            long endTime = System.currentTimeMillis();
            if (AppConfig.isDebugMode())
                Log.d("AiGallery/DBReloader", "<doReload> <--End reloading, costTime=" + (endTime-startTime));

            // Busy is cleared last, so stop's wait ends only after the set has been returned or
            // cleared.
            synchronized (lock) {
                busyFlag = 0;
                active = false;
            }

            return result;  // return new albums
        }

        /**
         * 重载整个MediaDB
         */
        boolean reloadWholeDb(AlbumSet oldAlbums) {
            // Images then videos are read through the same MediaDB object, initialised and
            // released per step; each step is skipped once running or active is false, and the
            // result is always true.
            MediaDB db = new MediaDB();

            // step1: load images from MediaDB
            if (running && isActive()) {
                long s1 = System.currentTimeMillis();
                db.initWithASC(resolver, false);
                int cnt = readItems(db ,oldAlbums);
                db.release();
                long e1 = System.currentTimeMillis();
                if (AppConfig.isDebugMode())
                    Log.d("AiGallery/DBReloader", "<reloadWholeMediaDB> read all images, itemCnt="+cnt+", costTime=" + (e1-s1));
            }

            // step2: load videos from MediaDB
            if (running && isActive()) {
                long s2 = System.currentTimeMillis();
                db.initWithASC(resolver, true);
                int cnt = readItems(db, oldAlbums);
                db.release();
                long e2 = System.currentTimeMillis();
                if (AppConfig.isDebugMode())
                    Log.d("AiGallery/DBReloader", "<reloadWholeMediaDB> read all videos, itemCnt="+cnt+", costTime=" + (e2-s2));
            }

            return true;
        }

        /**
         * 从表Cursor循环读取数据
         * @param db 表对象
         * @param albums 输入和更新的数据源
         * @return 实际读取的item数
         */
        int readItems(MediaDB db, AlbumSet albums) {
            // Pages 300 records at a time from readStart. Reading ends when a read returns
            // non-zero, readStart reaches the total, running or active turns false, or three reads
            // in a row come back empty. Example: total 650 reads 300, 300, then 50, and readStart
            // 650 ends the loop.
            int itemCnt = 0;

            ArrayList<MediaItem> itemList = new ArrayList<>();
            int totalCnt = db.getRecordCount();
            int readStart = 0;
            int idleCount = 0;
            int ret;

            for (;isActive();) {
                itemList.clear();
                ret = db.readRecordList(readStart, 300, itemList);

                if (itemList.size() > 0) {
                    for (int i=0; i<itemList.size() && isActive(); i++) {
                        albums.insertItem(itemList.get(i));
                        itemCnt ++;
                    }
                    readStart += itemList.size();
                    idleCount = 0;
                } else {
                    if (++idleCount >= 3)
                        break;
                }

                if (ret != 0 || readStart >= totalCnt || !running)
                    break;
            }

            itemList.clear();
            return itemCnt;
        }
    }
}
