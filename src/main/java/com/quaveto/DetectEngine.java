/*
 * Coordinates image matching: each appended image becomes a feature, queued on one of two parse
 * threads or, when the store already holds its features, straight on the detect thread. Parse
 * results come back through onParseResult, which passes them to the detect thread and saves them
 * in the store. The detect thread calls back to record dark and blurred features and to group
 * matches. The call order is initialize, then beginAppend, appendImage for each image and
 * endAppend, then startParsing, and later stopParsing. Results are read with collectDark,
 * collectPending and getResults, and uninitialize releases everything.
 */
package com.quaveto;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

/*
 * Detection manager
 */
public class DetectEngine implements DetectThread.DetectListener, ParseThread.ParseListener {
    /**
     * Owns two parse threads that feed one detect thread. Status is 0xFFFF before initialize and
     * after uninitialize, 0 when idle and 1 while parsing; list edits and queries need status 0.
     */
    protected XImgMatchEng engine;

    // two parse task
    protected ParseThread parseTaskA;
    protected ParseThread parseTaskB;

    // detect thread which process extracted fetures
    protected DetectThread detectThread;
    /**
     * Alternates between 1 and 2 to choose the parse queue for the next new image; beginAppend
     * resets it to 1, so the first new image of a batch always goes to parseTaskA.
     */
    protected int appendState;

    // whole image list
    protected ArrayList<ImgFeature> imageList = new ArrayList<>(DebugFlags.sizeLimit);

    protected int status = 0xFFFF;

    /**
     * Guards status so that getStatus on a caller thread sees the writes made by startParsing,
     * stopParsing and uninitialize.
     */
    private final Object statusLock = new Object();
    private void setStatus(int status) {
        synchronized (statusLock) {
            this.status = status;
        }
    }

    /**
     * Stored features of the current batch keyed by image id, filled by beginAppend; appendImage
     * looks ids up here to skip parsing, and endAppend scans it for entries no appended image
     * claimed.
     */
    protected SparseArray<ImgFeature> imageMap = new SparseArray<>(DebugFlags.sizeLimit);

    // features reported as dark (pendingList) and as blurred (darkList)
    protected final ArrayList<ImgFeature> pendingList = new ArrayList<>(DebugFlags.sizeLimit);
    protected final ArrayList<ImgFeature> darkList = new ArrayList<>(DebugFlags.sizeLimit);
    // save matched groups
    protected final FeatureGrouper matchCollector = new FeatureGrouper();

    /**
     * Persistent feature store; it is null after uninitialize, whose status 0xFFFF keeps the
     * append calls from using it.
     */
    protected FeatureStore featureIndex;

    public DetectEngine() {
        status = 0xFFFF;
    }

    /*
     * clean the status and resource
     */
    public int uninitialize() {
        int resCode = 0;
        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<uninitialize> enter");
        // Workers are stopped, each waiting a bounded time, before the queues below are cleared.
        // stopParsing sets status to 0, which the end of this method replaces with 0xFFFF.
        stopParsing();
        // clear all caches

        imageList.clear();
        imageMap.clear();
        pendingList.clear();
        darkList.clear();
        matchCollector.clearAll();

        // These calls dereference the thread objects, so initialize must have run before
        // uninitialize.
        parseTaskA.clearPending();
        parseTaskB.clearPending();
        detectThread.clearPending();

        // featureIndex is released and nulled here, so a second uninitialize passes this step.
        if (featureIndex != null) {
            featureIndex.release();
            featureIndex = null;
        }
        setStatus(0xFFFF);

        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<uninitialize> exit");
        return resCode;
    }


    public int startParsing(int threShHold) {
        int resCode = 0;

        int status = getStatus();
        if (status != 0) {
            Log.e("ImgMatch/XDetectEng", "<parsingStart> [ERROR] bad status=" + status);
            return 5;
        }

        // Any single queue may be empty; only when all three are empty is there nothing to run,
        // and that returns 5 like the status error. Example: three stored images appended and no
        // new ones gives detectCount 3, countA 0 and countB 0, so detection still starts.
        int detectCount = detectThread.pendingCount();
        int countA = parseTaskA.pendingCount();
        int countB = parseTaskB.pendingCount();
        if (detectCount <= 0 && countA <= 0 && countB <= 0) {
            Log.e("ImgMatch/XDetectEng", "<parsingStart> [ERROR] no image need parsing & detecting");
            return 5;
        }

        // The detect thread starts first with its parsing flag set, so it polls for parse results
        // instead of ending on an empty queue.
        detectThread.startDetecting();
        parseTaskA.startParsing();
        parseTaskB.startParsing();
        // A ParseThread with an empty queue returns without running and so never calls
        // onParseDone; when neither started, the flag is cleared here and the detect thread ends
        // once its own queue drains.
        if (!parseTaskA.isRunning() && !parseTaskB.isRunning()) {
            detectThread.setParsing(false);
        }

        // Status 1 makes the append, clear and count calls return 5 until stopParsing sets it back
        // to 0; finishing detection does not reset it.
        setStatus(1);
        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<parsingStart> start all parsing tasks...");
        return resCode;
    }


    /**
     * Each stop waits only while its thread is still marked running, at most 1500 ms per parse
     * thread and 1000 ms for the detect thread. Status becomes 0 whether or not the threads have
     * actually finished.
     */
    public int stopParsing() {
        int resCode = 0;
        long beginTime = System.currentTimeMillis();

        parseTaskA.stopParsing();
        parseTaskB.stopParsing();
        detectThread.stopDetecting();

        setStatus(0);

        long doneTime = System.currentTimeMillis();
        long costTime = doneTime - beginTime;

        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<parsingStop> stopped all parsing tasks, costTime=" + costTime);

        return resCode;
    }


    /**
     * Runs on the detect thread only when its loop ended on its own, and forwards the number of
     * detected features to the engine with code 0x1002.
     */
    @Override   // detect thread callback
    public int onDetectDone(int resCode, int totalCnt) {
        // all features are detected
        if (engine != null) {
            if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<onDetectDone> callback parsing & detecting normal done");
            engine.App_Callbk(0x1002, resCode, totalCnt, 0);
        }

        return 0;
    }

    /*
     * init the parse threads, detect thread und parameter
     * engine must be init and set
     */
    public int initialize(XImgMatchEng engine, int lightThreshold, int blurThreshold, float matchRatio, int maxItemCnt) {
        // Sets status to 0 directly and builds new threads and a new feature store; the light,
        // blur, ratio and item count settings go only to the detect thread.
        int code = 0;
        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<initialize> enter");
        this.engine = engine;
        status = 0;

        detectThread = new DetectThread(engine, this, lightThreshold, blurThreshold, matchRatio, maxItemCnt);
        parseTaskA = new ParseThread(engine, 1, this);
        parseTaskB = new ParseThread(engine, 2, this);
        featureIndex = new FeatureStore(engine);
        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<initialize> exit");
        return code;
    }


    /*
     * Detect callback, add the dark features
     * into cache
     */
    @Override
    public int addDarkFeature(ImgFeature imgFeature) {
        // Locked because the detect thread adds here while collectDark may read from a caller
        // thread.
        synchronized (pendingList) {
            pendingList.add(imgFeature);
        }

        return 0;
    }


    /*
     * Detect callback, add the blurred features
     * into cache
     */
    @Override
    public int addBlurFeature(ImgFeature imgFeature) {
        synchronized (darkList) {
            darkList.add(imgFeature);
        }

        return 0;
    }


    /**
     * Called on the detect thread for every ready feature; the grouper's result becomes the value
     * that thread logs.
     */
    @Override
    public int matchFeature(ImgFeature checkFeature, ImageBatch imgBatch, float thresholdRatio, int itemCount) {
        return matchCollector.groupFeature(checkFeature, imgBatch, thresholdRatio, itemCount);
    }


    /*
     * start image appending, new image list was loaded
     * load the stored features of the batch
     */
    public int beginAppend(ImageBatch imgBatch) {
        int resCode = 0;
        if (getStatus() != 0) {
            Log.e("ImgMatch/XDetectEng", "<appendBegin> [ERROR] error status");
            return 5;
        }

        appendState = 1;
        // The map is cleared first so ids loaded for an earlier batch cannot be matched to this
        // one.
        imageMap.clear();
        featureIndex.loadFeatures(imgBatch, imageMap);
        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<appendBegin>");
        return resCode;
    }


    /*
     * appending the new or existing image
     * save the image features into task cache
     * save the image list
     */
    public int appendImage(ImageBatch imgBatch, int imgId, String pathName) {
        int resCode = 0;
        if (getStatus() != 0) {
            Log.e("ImgMatch/XDetectEng", "<appendImage> [ERROR] error status");
            return 5;
        }

        // check stored features, if exist
        ImgFeature imgFeature = imageMap.get(imgId);

        if (imgFeature != null) {
            imgFeature.setImagePath(pathName);
            // Marking it detected keeps endAppend from removing its stored features.
            imgFeature.setDetected(true);

            detectThread.addPending(imgFeature);
            this.imageList.add(imgFeature);

            DebugFlags.isWarnLoggable();
            return resCode;
        }

        // A new feature starts at status 0, the only status parse accepts.
        imgFeature = new ImgFeature(engine, imgId, pathName);
        imgFeature.setDetected(true);
        // Round robin: with five new images, parseTaskA gets the 1st, 3rd and 5th, and parseTaskB
        // the 2nd and 4th.
        if (appendState == 1) {
            parseTaskA.addPending(imgFeature);
            appendState = 2;
        } else {
            parseTaskB.addPending(imgFeature);
            appendState = 1;
        }

        this.imageList.add(imgFeature);

        return resCode;
    }


    /*
     * end image appending
     * delete features that was not detected
     */
    public int endAppend(ImageBatch imgBatch) {
        int resCode = 0;
        if (getStatus() != 0) {
            Log.e("ImgMatch/XDetectEng", "<appendEnd> [ERROR] error status");
            return 5;
        }

        // delete the features undetected
        int count = imageMap.size();
        ArrayList<Integer> imgIds = new ArrayList<>();
        for (int index = 0; index < count; ++ index) {
            ImgFeature imgFeature = imageMap.valueAt(index);
            ImageMatchUtils.checkNotNull(imgFeature);

            if (!imgFeature.isDetected()) {
                int imgId = imgFeature.getImageId();
                imgIds.add(imgId);
            }
        }

        // Skipped when nothing is left over or when the store has been released by uninitialize.
        if (imgIds.size() > 0 && featureIndex != null) {
            featureIndex.removeFeatures(imgBatch, imgIds);
        }

        imgIds.clear();
        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<appendEnd> totalImgCnt=" + imageList.size());
        return resCode;
    }



    /**
     * Clears the same caches and queues as uninitialize but keeps the threads, the store and
     * status 0; refused while parsing.
     */
    public int clearImageList() {
        int resCode = 0;
        if (getStatus() != 0) {
            Log.e("ImgMatch/XDetectEng", "<clearImgList> [ERROR] error status");
            return 5;
        }

        imageList.clear();
        imageMap.clear();
        pendingList.clear();
        darkList.clear();
        matchCollector.clearAll();

        parseTaskA.clearPending();
        parseTaskB.clearPending();
        detectThread.clearPending();

        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<clearImgList>");
        return resCode;
    }

    /*
     * fill the ids of the dark features
     */
    public int collectDark(int[] imgIdArray) {
        // Copies ids in report order into the caller's array, which must be at least as long as
        // pendingList, otherwise an ArrayIndexOutOfBoundsException is thrown; returns the number
        // of ids written.
        synchronized (pendingList) {
            int size = pendingList.size();
            for (int i = 0; i < size; ++i) {
                ImgFeature imgFeature = pendingList.get(i);
                ImageMatchUtils.checkNotNull(imgFeature);

                imgIdArray[i] = imgFeature.getImageId();
            }
            return size;
        }
    }


    /*
     * fill the ids of the blurred features
     */
    public int collectPending(int[] imgIdArray) {
        // Same contract as collectDark, but over darkList, which holds the blurred features.
        synchronized (darkList) {
            int size = darkList.size();
            for (int i = 0; i < size; ++i) {
                ImgFeature imgFeature = darkList.get(i);
                ImageMatchUtils.checkNotNull(imgFeature);
                imgIdArray[i] = imgFeature.getImageId();
            }
            return size;
        }
    }


    /*
     * get the matched groups
     */
    public int getResults(ClusterInfo[] arrResult) {
        return matchCollector.fillClusterInfos(arrResult);
    }

    /*
     * retrieves the total number of the image list
     */
    public int getImageCount() {
        if (getStatus() != 0) {
            Log.e("ImgMatch/XDetectEng", "<getImageCount> [ERROR] error status");
            return 5;
        }

        // Counts every appended image, stored or new, in append order.
        return imageList.size();
    }



    @Override
    public void onParseDone(int taskId, int resCode, int totlaCnt) {
        // Called by each parse thread that ends on its own; only when both have stopped is the
        // detect thread told no more features will arrive.
        if (DebugFlags.isWarnLoggable()) Log.d("ImgMatch/XDetectEng", "<onParseDone> parseThreadId="+taskId+", errCode="+resCode+", totalCnt="+totlaCnt);

        if (!parseTaskA.isRunning() && !parseTaskB.isRunning()) {
            detectThread.setParsing(false);
        }
    }


    @Override
    public void onParseResult(int taskId, int resCode, ImgFeature imgFeature) {
        // parse single image done, join detecting task
        if (resCode == 0 && imgFeature != null) {
            detectThread.addPending(imgFeature);
            featureIndex.saveFeature(imgFeature);
        }
    }


    public int getStatus() {
        synchronized (statusLock) {
            return status;
        }
    }
}
