/*
 * Singleton that feeds each picture in CleanerManager's image map to the XImgMatchEng engine and
 * then polls the engine for blur, dark and cluster results, which it hands back to CleanerManager.
 * init must run first. setListener then appends pictures on the scheduled pool and, if that
 * succeeds, starts parsing; after that a task posts UPDATE_ENGINE_STATE every 2000 ms so the
 * handler pulls the three result sets. Once state is no longer ENGINE_PARSING, the periodic task
 * cancels itself and updateTask posts a last update and reports onParsingFinished. The state
 * field, the scanControl running flag and lock are shared between pool threads, the handler and
 * unInit.
 */
package com.jalrelor.cleaner.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalrelor.cleaner.base.task.AsyncTask2;
import com.jalrelor.cleaner.base.task.ThreadPools;
import com.jalrelor.cleaner.repo.local.CleanerManager;
import com.jalrelor.cleaner.data.model.MediaThumbnail;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.util.PictureGroups;
import com.quaveto.ClusterInfo;
import com.quaveto.ImageBatch;
import com.quaveto.XImgMatchEng;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppEngine {

    private static final String TAG = "a";

    private static final ScheduledExecutorService EXECUTOR = ThreadPools.scheduledPool;

    /**
     * Values for state: ENGINE_UPDATING_THUMBNAILS while appendPictures runs, back to ENGINE_INIT
     * afterwards, ENGINE_PARSING from startParsing on, and ENGINE_PARSE_DONE once parsing is
     * stopped or finished.
     */
    private static final int ENGINE_INIT = 1;
    private static final int ENGINE_UPDATING_THUMBNAILS = 4;
    private static final int ENGINE_PARSING = 2;
    private static final int ENGINE_PARSE_DONE = 3;

    // Message codes handled by the engine handler
    private static final int PARSING_DONE = 4097;
    private static final int PARSING_TICK = 4099;
    private static final int UPDATE_ENGINE_STATE = 4113;

    private XImgMatchEng engine;
    private ScheduledFuture<?> scheduledTask;
    private EngineListener listener;
    private int state = ENGINE_INIT;

    /**
     * One buffer serves both the blur and the dark queries; appendPictures replaces it and
     * clusterResults with larger arrays when the engine holds more than 2048 images.
     */
    private int[] blurDarkResults = new int[2048];
    private ClusterInfo[] clusterResults = new ClusterInfo[2048];
    private ImageBatch scanControl = new ImageBatch();

    /**
     * Non-null only while stopAppendingPictures is waiting, so notifyWaiters has something to
     * wake.
     */
    private Object lock = null;

    /**
     * Created without a Looper argument, so the callback runs on the Looper of the thread that
     * first calls getInstance; the result updates and the PARSING_DONE state change happen there.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case PARSING_TICK:
                    notifyListenerUpdate();
                    break;

                case UPDATE_ENGINE_STATE:
                    updateBlurSet();
                    updateDarkSet();
                    updateClusterSet();
                    break;

                // Stops the engine but leaves the periodic task scheduled; its next tick sees the
                // new state, cancels itself and runs updateTask.
                case PARSING_DONE:
                    if (engine != null) {
                        Log.d(TAG, "<mHandler.handleMessage> [PARSING_DONE] parsing stop");
                        engine.stopParsing();
                    }
                    state = ENGINE_PARSE_DONE;
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Removes any pending UPDATE_ENGINE_STATE before posting one, so only one stays queued, then
     * calls onParsingDone whichever way the task ends.
     */
    private AsyncTask2<Void> updateTask = new AsyncTask2<Void>() {
        @Override
        public Void doInBackground() {
            return doWork();
        }

        public Void doWork() {

            Log.d(TAG, "<update> update task ");
            handler.removeMessages(UPDATE_ENGINE_STATE);
            handler.sendEmptyMessage(UPDATE_ENGINE_STATE);
            return null;
        }

        @Override
        public void onError(Throwable e1) {

            onParsingDone();
        }

        @Override
        public void onSuccess(Void v) {

            onParsingDone();
        }
    };

    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialization
     * creates the single instance thread-safely without explicit locking.
     */
    private static class SingletonHolder {
        private static AppEngine instance = new AppEngine();
    }

    public static AppEngine getInstance() {
        return AppEngine.SingletonHolder.instance;
    }

    private AppEngine() {
        Log.d(TAG, "<AppEngine>: init AppEngine = " + this);
    }

    /**
     * Must be called before setListener, because appendPictures uses engine without checking for
     * null. The application context is used so the singleton keeps no Activity alive.
     */
    public void init(Context context) {
        Log.d(TAG, "<init>: ");
        engine = new XImgMatchEng();
        engine.initialize(context.getApplicationContext());
        engine.setHandler(handler);
    }

    @SuppressLint("CheckResult")
    public void setListener(EngineListener l) {
        listener = l;
        if (listener != null) {
            listener.onAttach();
        }
        // Appending and parsing start even when l is null; the listener field is read again at
        // each callback, so a later setListener or unInit changes who is told.
        EXECUTOR.execute(new AsyncTask2<Void>() {
            @Override
            public Void doInBackground() {
                return doWork();
            }

            public Void doWork() {
                state = ENGINE_UPDATING_THUMBNAILS;
                appendPictures();
                // Also reached when appending was stopped early, since appendPictures returns
                // normally in that case.
                state = ENGINE_INIT;
                return null;
            }

            @Override
            public void onError(Throwable e1) {
                e1.printStackTrace();
            }

            @Override
            public void onSuccess(Void res) {

                if (listener != null) {
                    listener.onPicturesAppended();
                }
                // Only a successful append starts parsing; onError just prints the trace.
                startParsing();
            }
        });
    }

    public void unInit() {
        Log.d(TAG, "<unInit>: ");

        // Appending is stopped before the handler is detached and the engine released, so
        // appendPictures stops calling engine. The wait lasts at most 1500 ms.
        if (engine != null) {
            stopParsing();
            stopAppendingPictures();
            engine.setHandler(null);
            engine.release();
            engine = null;
        }
        handler.removeMessages(UPDATE_ENGINE_STATE);
        listener = null;
    }

    private void appendPictures() {

        // The flag is set before the first engine call so that stopAppendingPictures, which
        // returns at once when the flag is false, sees work to stop. Every exit path below calls
        // notifyWaiters so a waiting stopAppendingPictures wakes early.
        scanControl.setRunning(true);
        engine.getFeatureCount();
        if (!scanControl.isRunning()) {
            Log.d(TAG, "<appendPictures> force stop appending 1");
            notifyWaiters();
            return;
        }

        engine.bindRunState(scanControl);
        if (!scanControl.isRunning()) {
            Log.d(TAG, "<appendPictures> force stop appending 2");
            notifyWaiters();
            return;
        }

        long start = System.currentTimeMillis();

        Map<Integer, MediaThumbnail> thumbnails = CleanerManager.getInstance().getThumbnailsLive().getValue();
        Map<Integer, PictureItem> pictures = CleanerManager.getInstance().getImagesLive().getValue();
        // Pictures with a cached thumbnail are fed from that thumbnail's path; cached thumbnails
        // whose image is not in the image map are skipped.
        for (MediaThumbnail thumbnail : thumbnails.values()) {
            if (!scanControl.isRunning()) {
                Log.d(TAG, "<appendPictures> force stop appending 3");
                notifyWaiters();
                return;
            }
            PictureItem picture = pictures.get(thumbnail.getImageId());
            if (picture != null) {
                engine.extractFeature(scanControl, thumbnail.getImageId(), thumbnail.getPath());
            }
        }
        long thumbnailEnd = System.currentTimeMillis();
        // This second pass covers pictures with no cached thumbnail, using the picture's own
        // thumbnail path, so each picture in the map is submitted once.
        for (PictureItem picture : pictures.values()) {
            if (!scanControl.isRunning()) {
                Log.d(TAG, "<appendPictures> force stop appending 4");
                notifyWaiters();
                return;
            }
            MediaThumbnail thumbnail = thumbnails.get(picture.getId());
            if (thumbnail == null) {
                engine.extractFeature(scanControl, picture.getId(), picture.getThumbnailPath());
            }
        }
        Log.d(TAG, "<appendPictures>: thumbnail waste time = " + (thumbnailEnd - start) + "picture waste time = " + (System.currentTimeMillis() - thumbnailEnd));

        if (!scanControl.isRunning()) {
            Log.d(TAG, "<appendPictures> force stop appending 5");
            notifyWaiters();
            return;
        }

        engine.cancelTask(scanControl);

        // Resize the result buffers when there are more images than the default capacity
        int pictureCount = engine.getImageCount();
        // The buffers only grow here; with 2048 or fewer images the defaults stay. Example: 3000
        // images give arrays of 3064 entries.
        if (pictureCount > 2048) {

            pictureCount += 64;
            blurDarkResults = new int[pictureCount];
            clusterResults = new ClusterInfo[pictureCount];
        }

        scanControl.setRunning(false);
        notifyWaiters();
    }


    private void stopAppendingPictures() {

        // Nothing to wait for when appending is not running, so unInit goes on without delay.
        if (!scanControl.isRunning()) return;

        scanControl.setRunning(false);

        Log.d(TAG, "<stopAppendingPictures> waiting appendPictures() .... ");
        // Waits at most 1500 ms for appendPictures to call notifyWaiters, then returns whether or
        // not it has.
        lock = new Object();
        synchronized (lock) {
            try {
                lock.wait(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "<stopAppendingPictures> InterruptedException");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "<stopAppendingPictures> Exception");
            }
        }
        Log.d(TAG, "<stopAppendingPictures> appendPictures() is done");
        lock = null;
    }

    private void notifyWaiters() {
        // Reads lock once into a local, so stopAppendingPictures setting it to null between the
        // check and the synchronized block cannot cause a NullPointerException.
        Object waiter = lock;
        if (waiter != null) {
            synchronized (waiter) {
                waiter.notifyAll();
            }
        }
    }

    private void notifyListenerUpdate() {
        if (listener != null) {
            listener.onScanTick();
        }
    }

    @SuppressLint("CheckResult")
    private void startParsing() {
        if (engine == null)
            return;

        Log.d(TAG, "<parsingStart>");
        state = ENGINE_PARSING;
        // A nonzero result counts as failure: updateTask runs at once, so one update is still
        // posted and the listener still gets onParsingFinished.
        int res = engine.startParsing(2);
        if (res != 0) {
            Log.i(TAG, "<parsingStart> fail to invoke parsingStart(), res=" + res);
            EXECUTOR.execute(updateTask);
        } else {
            // The 2000 ms initial delay gives scheduleAtFixedRate time to return, so scheduledTask
            // is assigned before the first run reads it in doWork.
            scheduledTask = EXECUTOR.scheduleAtFixedRate(new AsyncTask2<Void>() {
                @Override
                public Void doInBackground() {
                    return doWork();
                }

                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onError(Throwable e1) {

                    e1.printStackTrace();
                    EXECUTOR.execute(updateTask);
                }

                public Void doWork() {
                    Log.d(TAG, "<doBackground>: scheduled work");
                    handler.removeMessages(UPDATE_ENGINE_STATE);
                    handler.sendEmptyMessage(UPDATE_ENGINE_STATE);
                    // The check comes after posting, so the last tick still delivers an update.
                    // cancel(false) lets the current run finish before updateTask posts one more.
                    if (state != ENGINE_PARSING) {
                        scheduledTask.cancel(false);
                        EXECUTOR.execute(updateTask);
                    }
                    return null;
                }
            }, 2000, 2000, TimeUnit.MILLISECONDS);
        }
    }

    public void stopParsing() {
        // State is set first so that a tick running after this sees a non-parsing state and
        // finishes through updateTask.
        state = ENGINE_PARSE_DONE;
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        if (engine != null) {
            engine.stopParsing();
        }
    }

    private void onParsingDone() {
        Log.d(TAG, "<parsingDone> ");
        state = ENGINE_PARSE_DONE;
        if (listener != null) {
            listener.onParsingFinished();
        }
    }

    private void updateBlurSet() {
        // Engine is null after unInit, so messages still queued at that point do nothing.
        if (engine == null) {
            return;
        }
        // getBlurList fills the shared buffer and returns a count that bounds how much of it
        // PictureGroups reads against the image map.
        int blurCount = engine.getBlurList(blurDarkResults);
        Log.d(TAG, "<getBlurSet> getBlurSet count = " + blurCount);
        List<PictureItem> blurPictures = PictureGroups.pictureListFromIds(CleanerManager.getInstance().getImagesLive().getValue(), blurDarkResults, blurCount);
        CleanerManager.getInstance().addToBlurSet(blurPictures);
    }

    private void updateDarkSet() {
        if (engine == null) {
            return;
        }
        // Reuses blurDarkResults and overwrites the blur entries. updateBlurSet has already turned
        // those entries into a list, because the handler runs these calls one after another.
        int darkCount = engine.getDarkList(blurDarkResults);
        Log.d(TAG, "<getDarkSet> getDarkSet count = " + darkCount);
        List<PictureItem> darkPictures = PictureGroups.pictureListFromIds(CleanerManager.getInstance().getImagesLive().getValue(), blurDarkResults, darkCount);
        CleanerManager.getInstance().addToDarkSet(darkPictures);
    }

    private void updateClusterSet() {
        if (engine == null) {
            return;
        }
        int clustersCount = engine.getClusterList(clusterResults);
        Log.d(TAG, "<getClusterSet> getClusterSet clusters.length = " + clustersCount);
        // The cluster count bounds how many clusterResults entries PictureGroups turns into the
        // list added to CleanerManager's cluster set.
        List<PictureItem> groups = PictureGroups.clusterListFromGroups(CleanerManager.getInstance().getImagesLive().getValue(), clusterResults, clustersCount);
        CleanerManager.getInstance().addToClusterSet(groups);
    }


    /**
     * setListener calls onAttach synchronously. onPicturesAppended follows a successful append,
     * onScanTick follows each PARSING_TICK, and onParsingFinished comes from onParsingDone.
     */
    public interface EngineListener {
        void onScanTick();
        void onParsingFinished();
        void onAttach();
        void onPicturesAppended();
    }


}
