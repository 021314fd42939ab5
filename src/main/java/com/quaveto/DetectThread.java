/*
 * Runs one background loop that takes parsed features from a queue, reports dark and blurred ones
 * and asks the listener to match each one. Other threads feed the queue through addPending, and
 * the loop polls every 200 ms while the parsing flag says more features may come. The running flag
 * of imageBatch is the stop signal: stopDetecting clears it and waits on doneMonitor, which the
 * loop notifies when it sees the flag cleared. onDetectDone is reported only when the loop ends on
 * its own, with an empty queue and parsing off.
 */
package com.quaveto;

import android.util.Log;

import java.util.ArrayList;

/*
 * detect thread
 * auto detect the images
 * three actions : dark judging , blur judging,
 * matching
 */
public class DetectThread extends  Thread {
    /**
     * Guards reads and writes of parsing made through isParsing and setParsing.
     */
    private final Object monitor = new Object();
    protected XImgMatchEng engine;

    /**
     * Its running flag tells the loop whether to continue, and the same batch object is passed to
     * every match call.
     */
    protected ImageBatch imageBatch = new ImageBatch();
    protected int brightThreshold;
    protected int blurThreshold;
    protected float matchThreshold;
    protected int matchParam;
    protected DetectListener listener;
    /**
     * Stop handshake: stopDetecting waits on it and checkDoneAndNotifyStop notifies it.
     */
    protected final Object doneMonitor = new Object();
    protected volatile boolean parsing = false;
    protected final ArrayList<ImgFeature> pendingFeatures = new ArrayList<>(DebugFlags.sizeLimit);

    public DetectThread(XImgMatchEng engine, DetectListener listener, int lightThreshold, int blurThreshold, float matchRatio, int maxItemCnt) {
        this.engine = engine;
        this.listener = listener;

        brightThreshold = lightThreshold;
        this.blurThreshold = blurThreshold;
        matchThreshold = matchRatio;
        matchParam = maxItemCnt;

        imageBatch.setRunning(false);
        parsing = false;
    }


    /*
     * check if it was a dark or a blur image
     * match the features with matched cache
     */
    private int detectFeature(ImgFeature imgFeature) {
        int resCode = 0;

        // Returns 2 for null and 5 for a feature whose parse has not reached status 2; run ignores
        // the return value.
        if (imgFeature == null) {
            Log.e("ImgMatch/XDetectThread", "<detectFeature> imgFeature is NULL");
            return 2;
        }

        if (imgFeature.getStatus() != 2) {
            Log.e("ImgMatch/XDetectThread", "<detectFeature> [ERROR] feature not ready"
                    + ", imgId=" +  imgFeature.getImageId() + ", path=" + imgFeature.getImagePath());
            return 5;
        }

        int imgId = imgFeature.getImageId();
        String imgPath = imgFeature.getImagePath();

        int brightness = imgFeature.getBrightness();
        int brightRatio = imgFeature.getHighBrightRatio();

        int blurness = imgFeature.getBlurness();

        // dark: low brightness and few highlights
        if (brightness <= brightThreshold && brightRatio < 200) {
            // Example: with a threshold of 40, brightness 30 and a highlight ratio of 150 counts
            // as dark, while a ratio of 200 or more does not, however low the brightness.
            if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectThread", "<detectFeature> append into dark"
                    + ", imgId=" + imgId + ", path=" + imgPath);
            if (listener != null) {
                listener.addDarkFeature(imgFeature);
            }
        }

        // insert in to blur list
        if (blurness >= blurThreshold) {
            // The two checks are independent, so one feature can be reported as both dark and
            // blurred, and it is still matched below.
            if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectThread", "<detectFeature> append into blur"
                    + ", imgId=" + imgId + ", path=" + imgPath);
            if (listener != null) {
                listener.addBlurFeature(imgFeature);
            }
        }

        // match callback
        if (listener != null) {
            // Matching runs for every ready feature; its result is only logged.
            resCode = listener.matchFeature(imgFeature, imageBatch, matchThreshold, matchParam);
        }

        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectThread", "<detectFeature> finished"
                + ", imgId=" + imgId +          // detect finished
                ", path="  + imgPath + ", res=" + resCode);
        return 0;
    }



    void clearPending() {
        synchronized (pendingFeatures) {
            pendingFeatures.clear();
        }
    }


    /*
     * add a feature into list
     */
    void addPending(ImgFeature imgFeature) {
        // Called from the parse threads and from the engine's append path while run may be
        // removing from the list.
        synchronized (pendingFeatures) {
            pendingFeatures.add(imgFeature);
        }
    }


    /*
     * to control the parsing running and set
     * parsing status, true is on parse, else not
     */
    void setParsing(boolean onParsing) {
        // The engine clears this once both parse threads are done; run then exits as soon as its
        // queue is empty.
        synchronized (monitor) {
            this.parsing = onParsing;
        }

        String msg = onParsing ? "<setPrasing> true" : "<setPrasing> false";
        Log.d("ImgMatch/XDetectThread", msg);
    }


    int pendingCount() {
        synchronized (pendingFeatures) {
            return pendingFeatures.size();
        }
    }


    boolean isParsing() {
        synchronized (monitor) {
            return parsing;
        }
    }


    void startDetecting() {
        if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<startRun> start detecting thread, "
                + ", detectImgCnt=" + pendingFeatures.size());
        // Both flags are set before start, so the first pass of the loop neither stops nor exits
        // on an empty queue before any parse result arrives.
        imageBatch.setRunning(true);
        parsing = true;
        start();
    }

    void stopDetecting() {
        // Waits only while the loop is still marked running; the wait ends on a notify from
        // checkDoneAndNotifyStop or after 1000 ms, whichever comes first.
        if (imageBatch.isRunning()) {
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<stopRun> stopping detect thread...");
            long beginTime = System.currentTimeMillis();

            // wait for finished all pending detections
            imageBatch.setRunning(false);

            synchronized (doneMonitor) {
                try {
                    doneMonitor.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("ImgMatch/XDetectThread", "<stopRun> exception");
                }
            }

            long doneTime = System.currentTimeMillis();
            long waitTime = doneTime - beginTime;
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<stopRun> detect thread stopped, waitTime=" + waitTime);
        }

        imageBatch.setRunning(false);
    }

    boolean checkDoneAndNotifyStop() {
        boolean running = true;
        // Running already cleared means the loop was stopped from outside, so a waiting
        // stopDetecting is woken and false suppresses the done callback; still running means the
        // queue drained normally.
        if (!imageBatch.isRunning()) {
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<checkDoneDoneAndNotifyStop> notify detecting stop event");
            synchronized (doneMonitor) {
                doneMonitor.notify();
                running = false;
            }
        } else {
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<checkDoneDoneAndNotifyStop> normal detecting thread finished");
            running = true;
        }

        return running;
    }


    /*
     * overwrite the thread run method, if parsing&detect
     * not finished keep running, else finish the thread
     */
    @Override
    public void run() {
        if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<run> ==>Enter detecting thread...");
        int doneCount = 0;
        for(;;) {
            // The stop flag is checked before each feature, so a stop takes effect after the
            // feature in progress at the latest.
            if (!imageBatch.isRunning()) {
                if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectThread", "<run> force stop");
                break;
            }

            int pendingCnt = 0;
            synchronized (pendingFeatures) {
                pendingCnt = pendingFeatures.size();
            }

            if (pendingCnt > 0) {
                ImgFeature imgFeature = null;
                synchronized (pendingFeatures) {
                    // Features are taken oldest first.
                    imgFeature = pendingFeatures.remove(0);
                }

                detectFeature(imgFeature);
                ++ doneCount;
            } else {
                if (isParsing()) {  // waitting for new image
                    try {
                        // Polls at 200 ms while the parse threads may still add features.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("ImgMatch/XDetectThread", "<run> [ERROR] sleep exception");
                    }
                } else {    // all done
                    if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectThread", "<run> parsing finished and detecting list empty");
                    break;
                }
            }
        }

        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectThread", "<detectAllFeatures> detecting loop finished");
        boolean bNormalEnded = checkDoneAndNotifyStop();

        imageBatch.setRunning(false);
        // Running is already false here, so this call does not wait.
        stopDetecting();

        // Example: ten features detected, then an empty queue with parsing off, gives
        // onDetectDone(0, 10).
        if (bNormalEnded && listener != null) {
            if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<run> callback detecting normally done");
            listener.onDetectDone(0, doneCount);
        }

        if (DebugFlags.isInfoLoggable()) Log.d("ImgMatch/XDetectThread", "<run> <==Exit detecting thread");
    }


    /**
     * Implemented by the engine; every method is called on the detect thread.
     */
    public interface DetectListener {
        int onDetectDone(int resCode, int totlaCnt);
        int addDarkFeature(ImgFeature imgFeature);
        int matchFeature(ImgFeature checkFeature, ImageBatch imgBatch, float thresholdRatio, int itemCount);
        int addBlurFeature(ImgFeature imgFeature);
    }
}
