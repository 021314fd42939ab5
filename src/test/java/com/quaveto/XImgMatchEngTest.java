/*
 * Robolectric tests of the cleaner's picture scan. Pictures are stored as made-up features through
 * FeatureStore, then scan() feeds their ids to the engine and waits for parsing to end. The test
 * then reads the dark, blurred and similar-picture lists back. Both tests share the same order of
 * calls: initialize, save the features, scan, read the results, and release the engine before
 * quitting the looper thread that delivered its messages.
 */
package com.quaveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;

import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.util.PictureGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cleaner's scan: stored features are sorted into dark, blurred and similar pictures. */
@RunWith(RobolectricTestRunner.class)
public class XImgMatchEngTest {

    /** A feature as the parser would store it: its 64x64 RGB bytes and their 16-bin histogram. */
    private static ImgFeature feature(XImgMatchEng engine, int id, int brightness, int blurness, int shift, int modulo) {
        // 48 << 8 is 12288 bytes, that is 64 x 64 pixels of 3 bytes each.
        byte[] rgb = new byte[48 << 8];
        byte[] histogram = new byte[48];
        int[] bins = new int[48];
        for (int i = 0; i < rgb.length; ++i) {
            // Byte i gets (i mod modulo) + shift, capped at 255. With modulo 1 every byte is just
            // shift, for example 128 throughout; with modulo 251 and shift 0 the values run 0 to
            // 250 and repeat.
            int value = Math.min(255, i % modulo + shift);
            rgb[i] = (byte) value;
            // i mod 3 picks the channel and value >> 4 one of its 16 bins, so channel c uses bins
            // 16c to 16c + 15. For example a value of 128 in channel 1 goes to bin 24.
            ++bins[(i % 3) * 16 + (value >> 4)];
        }
        for (int b = 0; b < 48; ++b) {
            // Each channel has 4096 pixels, so a full bin scales to 255; a picture with every byte
            // 128 gets 255 in bins 8, 24 and 40 and 0 elsewhere.
            histogram[b] = (byte) (bins[b] * 255 / 4096);
        }
        return new ImgFeature(engine, id, brightness, 10, blurness, 1333, rgb, histogram);
    }

    @Test
    public void scanSortsStoredFeaturesIntoDarkBlurredAndSimilarPictures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XImgMatchEng engine = new XImgMatchEng();
        assertEquals(0, engine.initialize(context));
        FeatureStore store = new FeatureStore(engine);
        // Pictures 1 and 2 differ only by a shift of 2 in their pixels, so they are close enough
        // to be grouped as similar.
        store.saveFeature(feature(engine, 1, 120, 2, 0, 251));
        store.saveFeature(feature(engine, 2, 130, 1, 2, 251));
        // Picture 3 has a brightness of 10 and is expected in the dark list; picture 4 has the
        // highest blur value, 9, and is expected in the blurred list.
        store.saveFeature(feature(engine, 3, 10, 3, 8, 1));
        store.saveFeature(feature(engine, 4, 100, 9, 128, 1));
        // Picture 5 is stored but never fed to the scan below, which only goes up to 4.
        store.saveFeature(feature(engine, 5, 100, 0, 60, 1));

        // The looper thread is kept running until the end, after the engine is released.
        HandlerThread looper = scan(engine, 4);

        int[] ids = new int[8];
        assertEquals(1, engine.getDarkList(ids));
        assertEquals(3, ids[0]);
        assertEquals(1, engine.getBlurList(ids));
        assertEquals(4, ids[0]);
        ClusterInfo[] clusters = new ClusterInfo[8];
        assertEquals(1, engine.getClusterList(clusters));
        assertEquals(2, clusters[0].count);
        int[] members = Arrays.copyOf(clusters[0].ids, 2);
        Arrays.sort(members);
        assertArrayEquals(new int[] {1, 2}, members);
        assertEquals(2, clusters[0].representativeId);

        Map<Integer, PictureItem> pictures = new HashMap<>();
        for (int id = 1; id <= 4; ++id) {
            pictures.put(id, new PictureItem(id, id + ".jpg", "/sdcard/DCIM/" + id + ".jpg", "content://media/" + id, 1000, 0));
        }
        // With a cluster count of 1, a cluster of two pictures gives three items, the first
        // hidden; picture 2 comes out preselected and picture 1 does not.
        List<PictureItem> similar = PictureGroups.clusterListFromGroups(pictures, clusters, 1);
        assertEquals(3, similar.size());
        assertTrue(similar.get(0).isHidden());
        assertTrue(pictures.get(2).isPreselected());
        assertFalse(pictures.get(1).isPreselected());

        // the stored feature of a picture that is gone was dropped
        SparseArray<ImgFeature> stored = new SparseArray<>();
        ImageBatch batch = new ImageBatch();
        batch.setRunning(true);
        // With a running batch, loadFeatures fills the array by picture id.
        store.loadFeatures(batch, stored);
        assertEquals(4, stored.size());
        assertEquals(null, stored.get(5));

        // a new scan starts with no similar pictures left from the last one
        engine.stopParsing();
        // scan() calls this at the start of every scan, so calling it here starts afresh, as a new
        // scan would.
        engine.getFeatureCount();
        assertEquals(0, engine.getClusterList(clusters));
        engine.release();
        looper.quit();
    }

    @Test
    public void similarPicturesAreGroupedWithWarningLogsOff() throws Exception {
        XImgMatchEng engine = new XImgMatchEng();
        assertEquals(0, engine.initialize(RuntimeEnvironment.getApplication()));
        FeatureStore store = new FeatureStore(engine);
        store.saveFeature(feature(engine, 1, 120, 2, 0, 251));
        store.saveFeature(feature(engine, 2, 130, 1, 2, 251));
        // Every flag bit is set except the one with value 2. The finally block puts all bits back
        // (-1), so other tests do not run with it cleared.
        DebugFlags.flags = ~0x2;
        try {
            HandlerThread looper = scan(engine, 2);
            ClusterInfo[] clusters = new ClusterInfo[8];
            assertEquals(1, engine.getClusterList(clusters));
            assertEquals(2, clusters[0].count);
            assertEquals(2, clusters[0].representativeId);
            engine.release();
            looper.quit();
        } finally {
            DebugFlags.flags = -1;
        }
    }

    /** Feeds pictures 1..count to the engine, as the cleaner's scan does, and parses them; the thread delivers the engine's events. */
    private static HandlerThread scan(XImgMatchEng engine, int count) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        HandlerThread looper = new HandlerThread("scan");
        looper.start();
        // The handler runs on the looper thread; only message 4097 releases the latch, and every
        // message is reported as handled.
        engine.setHandler(new Handler(looper.getLooper(), message -> {
            if (message.what == 4097) done.countDown();
            return true;
        }));
        ImageBatch batch = new ImageBatch();
        batch.setRunning(true);
        // Called before the run state is bound and the features extracted, in the order the scan
        // uses.
        engine.getFeatureCount();
        engine.bindRunState(batch);
        for (int id = 1; id <= count; ++id) {
            // Ids run from 1 to count, each with a path under /sdcard/DCIM named after the id.
            engine.extractFeature(batch, id, "/sdcard/DCIM/" + id + ".jpg");
        }
        // The extraction task is cancelled and the batch marked stopped before parsing starts, so
        // parsing works on what was stored.
        engine.cancelTask(batch);
        batch.setRunning(false);
        assertEquals(0, engine.startParsing(2));
        // If 4097 does not come within 10 seconds the assertion fails rather than hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return looper;
    }
}
