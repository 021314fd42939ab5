/*
 * Parses a queue of features on its own thread, one at a time, reporting each result and a final
 * done event to the listener. The queue must be filled before startParsing, which does not start a
 * task with an empty queue. Stopping works as in the detect thread: stopParsing clears running and
 * waits on lock until the loop notifies or 1500 ms pass.
 */
package com.quaveto;

import android.util.Log;

import java.util.ArrayList;

/*
 * parsing thread
 * parses the features of the pending images
 */
public class ParseThread extends Thread {
    protected XImgMatchEng engine;
    protected ParseListener listener;

    // features waiting to be parsed
    protected ArrayList<ImgFeature> pendingImages;
    /**
     * Passed back in each callback so the listener can tell the two tasks apart.
     */
    protected int taskId;
    protected volatile boolean running = false;
    protected final Object lock = new Object();


    public ParseThread(XImgMatchEng engine, int taskId, ParseListener listener) {
        pendingImages = new ArrayList<>(DebugFlags.sizeLimit);
        this.engine = engine;
        this.listener = listener;
        this.taskId = taskId;
        running = false;
    }


    void clearPending() {
        pendingImages.clear();
    }

    void addPending(ImgFeature imgFeature) {
        pendingImages.add(imgFeature);
    }


    int pendingCount() {
        return pendingImages.size();
    }


    void startParsing() {
        // An empty queue leaves running false, which the engine reads as this task being done.
        if (pendingImages.size() <= 0) {
            Log.e("ImgMatch/XParseThread", "<startRun> [ERROR] no image need parse, taskId=" + taskId);
            return;
        }
        if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XParseThread", "<startRun> start thread..." + taskId + ", imgCnt=" + pendingImages.size());

        running = true;
        start();
    }


    void stopParsing() {
        long beginTime = System.currentTimeMillis();
        long doneTime;
        // The wait happens only once; later calls, and the call from run after it clears running,
        // skip it.
        if (running) {
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XParseThread", "<stopRun> stopping thread..." + taskId);

            // wait for finished all pending parsing
            running = false;
            synchronized (lock) {
                try {
                    lock.wait(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("ImgMatch/XParseThread", "<stopRun> exception");
                }
            }

            doneTime = System.currentTimeMillis();
            long waitTime = doneTime - beginTime;
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XParseThread", "<stopRun> thread stopped, waitTime=" + waitTime);
        }

        running = false;
    }



    boolean isRunning() {
        return running;
    }


    boolean checkDoneAndNotifyStop() {
        boolean normalDone = true;
        if (!running) {
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XParseThread", "<checkDoneDoneAndNotifyStop> notify stop event, taskId=" + taskId);
            synchronized (lock) {
                lock.notify();
                normalDone = false;
            }
        } else {
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XParseThread", "<checkDoneDoneAndNotifyStop> normal thread finished done, taskId=" + taskId);
            normalDone = true;
        }

        return normalDone;
    }


    @Override
    public void run() {
        if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XParseThread", "<run> ==>Enter, taskId=" + taskId + ", thread begin...");

        ImgFeature imgFeature = null;
        int doneCount = 0;
        int resCode = 0;
        // Running is checked before each image, so a stop lands between images; the image in
        // progress still finishes and is reported.
        while (pendingImages.size() > 0 && running) {
            imgFeature = pendingImages.remove(0);

            resCode = imgFeature.parse();
            if (listener != null) {
                listener.onParseResult(taskId, resCode, imgFeature);
            }

            ++ doneCount;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("ImgMatch/XParseThread", "<run> [ERROR] parsing sleep exception");
            }
        }

        // False when stopped from outside, which suppresses onParseDone.
        boolean normalDone = checkDoneAndNotifyStop();

        // update status
        running = false;
        stopParsing();
        if (normalDone && listener != null) {
            listener.onParseDone(taskId, 0, doneCount);
        }

        if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XParseThread", "<run> <==Exit, taskId="
                                                        + taskId  + ", thread end.");
    }


    /**
     * Both callbacks run on the parse thread that produced them.
     */
    public interface ParseListener {
        void onParseDone(int parseThreadId, int resCode, int totlaCnt);
        void onParseResult(int parseThreadId, int resCode, ImgFeature imgFeature);
    }
}
