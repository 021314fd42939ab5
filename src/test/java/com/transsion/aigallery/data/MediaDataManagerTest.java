/*
 * Tests MediaDataManager end to end against real JPEG files in a fresh external storage that the
 * media provider scans for each test. setUp clears the ChangeTracker singleton, registers the
 * provider, moves storage to the temporary folder and only then lets AppConfig take its paths anew
 * before fetching the manager, so the order of those steps matters. Each test writes pictures with
 * chosen modification times, calls load to scan and enter a cluster, then starts asynchronous jobs
 * and waits for their callbacks by idling the main looper. Album lists are compared as names, with
 * the single other-albums entry written as other:count.
 */
package com.transsion.aigallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.android.providers.media.MediaProvider;
import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The gallery's data jobs through MediaDataManager, on picture files in the media store. */
@RunWith(RobolectricTestRunner.class)
public class MediaDataManagerTest {
    /**
     * GregorianCalendar months are zero-based, so these fall on days 8 and 10 of the same month,
     * two days apart in local time.
     */
    private static final long DAY_1 = new GregorianCalendar(2024, 4, 8, 9, 0).getTimeInMillis();
    /**
     * At 10:00, adding one or two HOURs keeps a picture on the same day as DAY_3.
     */
    private static final long DAY_3 = new GregorianCalendar(2024, 4, 10, 10, 0).getTimeInMillis();
    private static final long HOUR = 3600_000L;

    /**
     * Gives each test an empty storage root of its own, removed when the test ends.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private MediaProvider provider;
    private MediaDataManager manager;
    private File root;

    @Before
    public void setUp() throws Exception {
        // One process a test: the tracker made for an earlier test's app is dropped.
        Field instance = ChangeTracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Registers the media provider under the MediaStore authority; load calls its scan before
        // each album load.
        provider = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Robolectric may hand a test an earlier test's storage: each gets its own, and the
        // gallery takes its paths anew, as on a start.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // Must run after the storage move above, so camera and user album paths point into this
        // test's folder.
        AppConfig.onGalleryStart();
        // Read after the move, so pictures are written where the gallery now looks.
        root = Environment.getExternalStorageDirectory();
        MediaDB.detectSupportRefocus(MainApp.getInstance());
        manager = MainApp.getInstance().getMediaDataManager();
    }

    /**
     * Writes a 4x3 JPEG into the folder under the storage root and sets its modification time,
     * which the tests use to order pictures and split them into days.
     */
    private File picture(String folder, String name, long modified) throws IOException {
        File dir = new File(root, folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Polls the condition, idling the main looper so posted callbacks run and sleeping 5 ms so
     * worker threads progress; fails with "timed out" after 10 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Scans the storage first so the store holds every written picture, then enters the bucket and
     * blocks until onLoadDone; the one-element array lets the anonymous callback set a flag the
     * lambda can read.
     */
    private MediaCluster load(int bucketId) throws InterruptedException {
        provider.scan(root);
        boolean[] done = {false};
        MediaCluster cluster = manager.enterMediaCluster(bucketId, null, null, new MediaDataManager.MediaLoadCallback() {
            @Override public void onLoadGroup(int errCode) {}
            @Override public void onLoadItem(int errCode) {}
            @Override public void onLoadDone(int errCode) { done[0] = true; }
        });
        waitFor(() -> done[0]);
        return cluster;
    }

    private static List<String> names(List<AlbumItem> albums) {
        List<String> names = new ArrayList<>();
        for (AlbumItem album : albums) {
            // Entries of album type 255 are shown as "other:" plus their row count; other names
            // have U+200E removed because the gallery wraps names in that mark, as the first test
            // checks.
            names.add(album.getAlbumType() == 255 ? "other:" + album.getRowCount()
                    : album.getAlbumName().replace("\u200E", ""));
        }
        return names;
    }

    /**
     * The albums listed for the camera bucket, as names; the camera album itself is not among them
     * in these tests.
     */
    private List<String> primary() {
        return names(manager.getAlbumListByType(AppConfig.cameraBucketId, null));
    }

    /** Records a delete or append callback's calls as "prepare n", "item i/n" and "done e". */
    private static class Progress implements MediaDataManager.ClusterDeleteCallback, MediaDataManager.ClusterAppendCallback {
        /**
         * Every callback call is appended in arrival order; done() is true only once the last call
         * recorded is a "done" one.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void onPrepare(int totalCnt) { calls.add("prepare " + totalCnt); }
        @Override public void onDone(int errCode, int completeCnt) { calls.add("done " + errCode); }
        @Override public void onItemDeleted(int albumId, int errCode, int deleteCnt) { calls.add("item " + errCode + "/" + deleteCnt); }
        /**
         * Both item callbacks write "item" and two numbers joined by a slash, so delete and append
         * progress are checked with the same format.
         */
        @Override public void onItemAppended(int errCode, int appendCnt, int totalCnt) { calls.add("item " + appendCnt + "/" + totalCnt); }
        boolean done() { return !calls.isEmpty() && calls.get(calls.size() - 1).startsWith("done"); }
    }

    @Test
    public void cameraAlbumLoadsInDayGroupsNewestFirst() throws Exception {
        // Two camera pictures on the later day, one on the earlier day, and one in Download that
        // must not show in the camera album.
        picture("DCIM/Camera", "a.jpg", DAY_3);
        picture("DCIM/Camera", "b.jpg", DAY_3 + HOUR);
        picture("DCIM/Camera", "c.jpg", DAY_1);
        picture("Download", "d.jpg", DAY_3 + 2 * HOUR);

        AlbumItem album = manager.getClusterAlbum(load(AppConfig.DEFAULT_BUCKET_ID));

        List<String> shown = new ArrayList<>();
        for (MediaItem item : album.getSelectedItems()) {
            // Day heads print their day of month and pictures their file name, giving one flat
            // list in display order.
            shown.add(item.isHead() ? "day " + item.getClusterDate().day : PathUtils.getFileName(item.getFilePath()));
        }
        // The later day comes first, and within it b.jpg, an hour newer, comes before a.jpg; d.jpg
        // is left out because it is not in the camera folder.
        assertEquals(List.of("day 10", "b.jpg", "a.jpg", "day 8", "c.jpg"), shown);
        assertEquals("\u200ECamera\u200E", album.getAlbumName());
        assertEquals(0, album.getAlbumType());
    }

    @Test
    public void albumListKeepsSystemFoldersInOtherAlbums() throws Exception {
        picture("DCIM/Camera", "a.jpg", DAY_1);
        picture("Pictures/Trip", "t.jpg", DAY_1);
        picture("Download", "d.jpg", DAY_1);
        picture("Misc/Stuff", "s.jpg", DAY_1);
        picture("Misc/Junk", "j.jpg", DAY_1);
        // Loading the camera album also builds the album list that the checks below read.
        load(AppConfig.DEFAULT_BUCKET_ID);

        // user albums, system-advance ones, then one entry for the other albums
        assertEquals(List.of("Trip", "Download", "other:2"), primary());
        // Misc/Junk and Misc/Stuff make up the other:2 entry, listed here in name order.
        assertEquals(List.of("Junk", "Stuff"), names(manager.getOtherAlbumList(0, null)));
        // The full list counts all five folders, the camera's included.
        assertEquals(5, manager.getAlbumList(null).size());
    }

    @Test
    public void userAlbumIsCreatedRenamedPinnedMovedAndDeleted() throws Exception {
        picture("DCIM/Camera", "a.jpg", DAY_1);
        picture("Pictures/Trip", "t1.jpg", DAY_1);
        picture("Pictures/Trip", "t2.jpg", DAY_3);
        load(AppConfig.DEFAULT_BUCKET_ID);

        int[] id = new int[1];
        // Creates the folder under the user album path and returns its id, the case-insensitive
        // hash of that path, through the one-element array.
        assertEquals(0, manager.createUserAlbum("Beach", id));
        assertTrue(new File(AppConfig.DEF_USER_ALBUM_PATH, "Beach").isDirectory());
        assertEquals(PathUtils.caseInsensitiveHash(AppConfig.DEF_USER_ALBUM_PATH + "/Beach"), id[0]);
        // A name differing only in case is refused with a nonzero code, since it hashes to the
        // same id.
        assertEquals(4098, manager.createUserAlbum("beach", new int[1]));
        // Renaming keeps the id, so id[0] still addresses the album below.
        assertEquals(0, manager.renameUserAlbum(id[0], "Holiday"));
        assertEquals(List.of("Trip", "Holiday"), primary());

        // Pinning moves Holiday ahead of Trip; moving it to the other albums leaves other:1, and
        // moving it back returns it after Trip.
        assertEquals(0, manager.topOrderAlbum(id[0]));
        assertEquals(List.of("Holiday", "Trip"), primary());
        assertEquals(0, manager.moveAlbumToOther(id[0]));
        assertEquals(List.of("Trip", "other:1"), primary());
        assertEquals(List.of("Holiday"), names(manager.getOtherAlbumList(0, null)));
        assertEquals(0, manager.moveAlbumToPrimary(id[0]));
        assertEquals(List.of("Trip", "Holiday"), primary());

        // Computed the same way as the media store's bucket id, so it matches the Trip folder's
        // album.
        int trip = PathUtils.caseInsensitiveHash(AppConfig.DEF_USER_ALBUM_PATH + "/Trip");
        boolean[] picked = {false};
        // The picker loads asynchronously and returns a handle; its albums are read only after
        // onLoadDone.
        int picker = manager.enterMediaPicker(AppConfig.DEFAULT_BUCKET_ID, new MediaDataManager.PickerLoadCallback() {
            @Override public void onLoadGroup(int errCode) {}
            @Override public void onLoadDone(int errCode) { picked[0] = true; }
        });
        waitFor(() -> picked[0]);
        assertEquals(2, manager.getAlbumFromPicker(picker, trip, null).getMediaItems().size());
        // The camera bucket is refused with code 3, and that Progress is never awaited.
        assertEquals(3, manager.startDeleteUserAlbum(AppConfig.cameraBucketId, new Progress()));
        Progress progress = new Progress();
        assertEquals(0, manager.startDeleteUserAlbum(trip, progress));
        waitFor(progress::done);
        // Two pictures give prepare 2, one item call each, then done with code 0.
        assertEquals(List.of("prepare 2", "item 0/2", "item 1/2", "done 0"), progress.calls);
        assertFalse(new File(AppConfig.DEF_USER_ALBUM_PATH, "Trip").exists());
        assertEquals(List.of("Holiday"), primary());
        // Once Trip's folder is gone, the picker no longer returns it.
        assertNull(manager.getAlbumFromPicker(picker, trip, null));
        // the delete is over: a new listener hears the version at once
        assertFalse(manager.isAnyBgTaskOngoing());
    }

    @Test
    public void existingFolderGivesTheNewAlbumASuffixedNameAndItsOwnId() throws Exception {
        picture("DCIM/Camera", "a.jpg", DAY_1);
        load(AppConfig.DEFAULT_BUCKET_ID);
        // A folder named Beach already exists on disk, though no album shows it.
        new File(AppConfig.DEF_USER_ALBUM_PATH, "Beach").mkdirs();

        int[] id = new int[1];
        assertEquals(0, manager.createUserAlbum("Beach", id));
        String name = primary().get(0);
        // The new album takes Beach followed by digits, and its id is hashed from that new path
        // rather than from Beach.
        assertTrue(name, name.matches("Beach\\d+"));
        assertEquals(PathUtils.caseInsensitiveHash(AppConfig.DEF_USER_ALBUM_PATH + "/" + name), id[0]);
        assertTrue(new File(AppConfig.DEF_USER_ALBUM_PATH, name).isDirectory());
    }

    @Test
    public void itemsAreDeletedAndAppendedWithProgress() throws Exception {
        File a = picture("DCIM/Camera", "a.jpg", DAY_1);
        picture("DCIM/Camera", "b.jpg", DAY_3);
        picture("Pictures/Trip", "t.jpg", DAY_1);
        MediaCluster cluster = load(AppConfig.DEFAULT_BUCKET_ID);
        // Items run newest first, so index 0 is b.jpg and index 1 is a.jpg, the one deleted below.
        List<MediaItem> items = manager.getClusterAlbum(cluster).getMediaItems();

        Progress deleted = new Progress();
        assertEquals(0, manager.startClusterDelete(cluster, List.of(items.get(1)), deleted));
        waitFor(deleted::done);
        assertEquals(List.of("prepare 1", "item 0/1", "done 0"), deleted.calls);
        assertFalse(a.exists());
        // One camera picture remains after a.jpg is deleted.
        assertEquals(1, manager.getClusterAlbum(cluster).getMediaItems().size());

        int trip = PathUtils.caseInsensitiveHash(AppConfig.DEF_USER_ALBUM_PATH + "/Trip");
        Progress appended = new Progress();
        // Adds b.jpg to Trip, after which a file of that name exists there and Trip holds two
        // items.
        assertEquals(0, manager.startClusterAppend(cluster, trip, List.of(items.get(0)), appended));
        waitFor(appended::done);
        assertEquals(List.of("prepare 1", "item 0/1", "done 0"), appended.calls);
        assertTrue(new File(AppConfig.DEF_USER_ALBUM_PATH, "Trip/b.jpg").exists());
        AlbumItem tripAlbum = manager.getAlbumList(null).stream()
                .filter(album -> album.getBucketId() == trip).findFirst().get();
        assertEquals(2, tripAlbum.getMediaItems().size());

        // a picture added to the album it already lies in is kept
        File t = new File(AppConfig.DEF_USER_ALBUM_PATH, "Trip/t.jpg");
        MediaItem inTrip = tripAlbum.getMediaItems().stream()
                .filter(item -> item.getFilePath().equals(t.getPath())).findFirst().get();
        Progress again = new Progress();
        // t.jpg already lies in Trip; the append still finishes, and the file is not removed.
        assertEquals(0, manager.startClusterAppend(cluster, trip, List.of(inTrip), again));
        waitFor(again::done);
        assertTrue(t.exists());
    }

    @Test
    public void mediaStoreChangeReloadsTheAlbums() throws Exception {
        picture("DCIM/Camera", "a.jpg", DAY_1);
        load(AppConfig.DEFAULT_BUCKET_ID);
        // The version before the change, to detect that a later scan raised a new one.
        long version = ChangeTracker.getInstance().getVersion();

        picture("Pictures/New", "n.jpg", DAY_3);
        // A second scan finds the new folder and reaches the tracker without any call on the
        // manager.
        provider.scan(root);
        // the screens hear of it through a new version
        waitFor(() -> ChangeTracker.getInstance().getVersion() != version);
        // The album list then catches up on its own, so this waits rather than asserting once.
        waitFor(() -> primary().contains("New"));
    }

    @Test
    public void burstFramesFormOneStackAndAKeptFrameIsSavedOutOfIt() throws Exception {
        // The three BURST frames share a prefix and time; IMG_2 is an hour older and stands alone.
        File cover = picture("DCIM/Camera", "IMG_1_BURST001_COVER.jpg", DAY_1);
        picture("DCIM/Camera", "IMG_1_BURST002.jpg", DAY_1);
        File third = picture("DCIM/Camera", "IMG_1_BURST003.jpg", DAY_1);
        picture("DCIM/Camera", "IMG_2.jpg", DAY_1 - HOUR);
        MediaCluster cluster = load(AppConfig.DEFAULT_BUCKET_ID);
        List<MediaItem> items = manager.getClusterAlbum(cluster).getMediaItems();
        // The three frames collapse into one item, so the album shows two items with the burst
        // first as the newer one.
        assertEquals(2, items.size());
        MediaItem head = items.get(0);
        assertEquals(3, head.getCluster().size());
        assertNull(items.get(1).getCluster());

        SparseArray<MediaItem> keep = new SparseArray<>();
        // Keeps only the frame ending in BURST002, keyed by its media id.
        for (MediaItem frame : head.getCluster()) {
            if (frame.getFilePath().endsWith("BURST002.jpg")) {
                keep.put(frame.getMediaId(), frame);
            }
        }
        boolean[] done = {false};
        assertEquals(0, manager.startClusterBurstEditing(cluster, head, keep, new MediaDataManager.ClusterBurstEditCallback() {
            @Override public void onPrepare(int totalCnt) {}
            @Override public void onDone(int errCode, int completeCnt) { done[0] = true; }
            @Override public void onItemDeleted(int albumId, int errCode, int deleteCnt) {}
            @Override public void onItemRenamed(int albumId, int errCode, int renameCnt) {}
        }));
        waitFor(() -> done[0]);
        // The kept frame is saved as IMG_1_002.jpg without its burst marker, while the cover and
        // third frames are removed.
        assertTrue(new File(cover.getParentFile(), "IMG_1_002.jpg").exists());
        assertFalse(cover.exists() || third.exists());
    }
}
