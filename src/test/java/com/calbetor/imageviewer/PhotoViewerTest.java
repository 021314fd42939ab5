/*
 * Drives the gallery under Robolectric with native graphics. Each test writes coloured pictures
 * into the camera folder, fills the media store, launches the gallery and taps through it as a
 * user would. It then checks the outcome by the colour at the screen centre and by which files
 * remain on disk. openGrid sets the shared activity field that viewer, pager, page and centreColor
 * read, so it must run before them. Waits go through idleUntil with a condition, or idle the main
 * looper for a fixed span where timers are tested.
 */
package com.calbetor.imageviewer;

import static com.transsion.aigallery.activities.GalleryHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calbetor.imageviewer.cache.TileImageSource;
import com.lorvitec.ImgEditActivity;
import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.activities.PhotoPagerActivity;
import com.transsion.aigallery.activities.fragment.PhotoPagerFragment;
import com.transsion.aigallery.activities.view.PhotoViewPager;
import com.transsion.gdpr.util.GdprPrefs;
import com.transsion.movieplayer.MovieActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The photo viewer's jobs, run from the gallery's Pictures tab as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
    /**
     * One timestamp per test, so pictures dated now, a minute earlier and two minutes earlier sort
     * newest first, matching the cell order the tests rely on.
     */
    private final long now = System.currentTimeMillis();
    private GalleryActivity activity;

    /**
     * Clearing consent before each test makes the consent dialog appear, so openGrid's positive
     * click has a dialog to press.
     */
    @Before
    public void forgetConsent() {
        GdprPrefs.setAccepted(RuntimeEnvironment.getApplication(), false);
    }

    /** Fills the store, starts the gallery, grants storage, accepts the consent, waits for n cells. */
    private RecyclerView openGrid(int cells) throws Exception {
        fillStore(Environment.getExternalStorageDirectory());
        activity = launch().get();
        answerStorage(activity, true, false);
        latestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        RecyclerView grid = activity.findViewById(R.id.rv_album);
        // The grid holds one more child than there are pictures, so cell i is child i + 1; open
        // and the video test use the same offset.
        assertTrue(idleUntil(() -> grid.getChildCount() == cells + 1));
        return grid;
    }

    /** A one-colour JPEG of the size in the camera folder. */
    private static File writeJpeg(String name, int color, int width, int height) throws Exception {
        cameraDir().mkdirs();
        File file = new File(cameraDir(), name);
        // The picture is a single colour, so JPEG compression at quality 90 still rounds to that
        // colour in centreColor.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the grid's cell and waits until the viewer's zoom-in has ended on a shown page. */
    private PhotoPagerFragment open(RecyclerView grid, int cell) throws Exception {
        grid.getChildAt(cell + 1).performClick();
        // Waiting on all four conditions keeps the later lookups from reading a fragment without a
        // view or an empty pager.
        assertTrue(idleUntil(() -> viewer() != null && viewer().getView() != null
                && pager().getAlpha() == 1f && pager().getChildCount() > 0));
        return viewer();
    }

    private PhotoPagerFragment viewer() {
        // Returns null once the viewer fragment is gone, which the back-press test waits for.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotoPagerFragment) return (PhotoPagerFragment) f;
        }
        return null;
    }

    private PhotoViewPager pager() {
        return viewer().getView().findViewById(R.id.view_pager);
    }

    /** The page that the pager shows now. */
    private View page() {
        PhotoViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Each page carries its adapter position as a tag, and the tag, not the child index,
            // picks the page at the current item.
            if (Integer.valueOf(pager.getCurrentItem()).equals(child.getTag(R.id.tag_key_position))) return child;
        }
        return null;
    }

    /** The colour at the centre of the activity's screen, rounded to pure colours. */
    private static int centreColor(Activity shown) {
        View screen = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel above 200 becomes 255 and the rest 0, so JPEG noise and scaling blur still
        // match a pure colour; for example, (250, 12, 8) gives red.
        return Color.rgb(Color.red(c) > 200 ? 255 : 0, Color.green(c) > 200 ? 255 : 0, Color.blue(c) > 200 ? 255 : 0);
    }

    private int centreColor() {
        return centreColor(activity);
    }

    @Test
    public void aTappedPictureShowsInTheViewerAndSwipingPages() throws Exception {
        // Red is newest, then green, then blue, so cell 1 is the green picture.
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        writePicture(cameraDir(), "b.jpg", Color.GREEN, now - 60000, null);
        writePicture(cameraDir(), "c.jpg", Color.BLUE, now - 120000, null);
        RecyclerView grid = openGrid(3);
        PhotoPagerFragment viewer = open(grid, 1);
        assertEquals(1, pager().getCurrentItem());
        assertTrue(idleUntil(() -> centreColor() == Color.GREEN));
        Toolbar toolbar = viewer.getView().findViewById(R.id.toolbar);
        // The toolbar title begins with the shown picture's day, and that picture was dated a
        // minute ago.
        assertTrue(toolbar.getTitle().toString().startsWith("Today"));

        // Smooth-scrolls to the last page; the colour wait covers both the animation and the
        // decode.
        pager().setCurrentItem(2, true);
        assertTrue(idleUntil(() -> centreColor() == Color.BLUE));

        // Back removes the viewer fragment but keeps the activity, so the grid is visible again.
        activity.onBackPressed();
        assertTrue(idleUntil(() -> viewer() == null));
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    /** A double tap at the point, as a finger gives it. */
    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 150 ms apart, each up coming 50 ms after its down, which a gesture
        // detector reads as a double tap.
        long[][] steps = {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}};
        for (long[] step : steps) {
            // Steps before 150 ms belong to the first touch; the second touch gets its own down
            // time at t + 150, as a fresh finger press would.
            long downTime = step[0] < 150 ? t : t + 150;
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, t + step[0], (int) step[1], x, y, 0));
        }
    }

    private TileImageSource shownSource() {
        // Reaches into the image view's decoder field so the tests can inspect its reduced bitmap
        // and tile grid directly.
        return ((VersatileImageView) page().findViewById(R.id.versatile_image_view)).imageDecoder;
    }

    @Test
    public void doubleTapOnALargePictureDrawsItFromFinerTiles() throws Exception {
        // At 3000 x 2000 the picture is too large to decode whole, so it is shown from a reduced
        // bitmap.
        writeJpeg("big.jpg", Color.RED, 3000, 2000);
        open(openGrid(1), 0);
        // 3000 divided by a sample size of 8 gives the 375-pixel width asserted below.
        TileImageSource source = shownSource();
        // fitted from a reduced decode: a power of two at most twice the 320-pixel screen
        assertEquals(375, source.bitmap.getWidth());
        assertNull(source.tileGrid);
        assertEquals(Color.RED, centreColor());

        View image = page().findViewById(R.id.versatile_image_view);
        doubleTap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        // Both the grid and the finer decodes arrive after the tap, so the test waits for a grid
        // with at least one finer tile.
        assertTrue(idleUntil(() -> source.tileGrid != null && finerTiles(source) > 0));
        // 512-pixel tiles, 6 across and 4 down; the ones on the screen got a quarter-size decode
        assertEquals(24, source.tileGrid.tiles.length);
        // 3000 / 512 rounds up to 6 and 2000 / 512 to 4, which gives 24 tiles; fewer than all of
        // them hold a finer decode.
        assertTrue(finerTiles(source) < 24);
        assertEquals(Color.RED, centreColor());
    }

    /** Tiles holding a decode finer than their slice of the reduced bitmap. */
    private static int finerTiles(TileImageSource source) {
        int n = 0;
        for (com.calbetor.imageviewer.cache.Tile tile : source.tileGrid.tiles) {
            // The second-last bitmap slot is read as the finer level, and a tile counts only when
            // that slot is filled.
            Bitmap fine = tile.bitmaps[tile.bitmaps.length - 2];
            if (fine != null) n++;
        }
        return n;
    }

    @Test
    public void aPictureDecodedWholeIsNotTiledWhenZoomed() throws Exception {
        // writePicture's picture is small (the details test reads 64 * 48), so it is decoded whole
        // and has no tile grid.
        writePicture(cameraDir(), "small.jpg", Color.GREEN, now, null);
        open(openGrid(1), 0);
        TileImageSource source = shownSource();
        assertEquals(Color.GREEN, centreColor());
        View image = page().findViewById(R.id.versatile_image_view);
        doubleTap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        // a second is ample for the background grid build that the zoom must not start
        long end = System.currentTimeMillis() + 1000;
        // The result is ignored on purpose: this only runs a second of looper time before checking
        // that no tile grid appeared.
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(source.tileGrid);
        assertEquals(Color.GREEN, centreColor());
    }

    @Test
    public void aBurstKeepsOnlyTheFramesChosenOnItsScreen() throws Exception {
        // The three files share the IMG_1 prefix with BURST numbers and the first is marked COVER,
        // so the grid shows them as one cell.
        File first = writePicture(cameraDir(), "IMG_1_BURST001_COVER.jpg", Color.RED, now, null);
        File second = writePicture(cameraDir(), "IMG_1_BURST002.jpg", Color.GREEN, now, null);
        File third = writePicture(cameraDir(), "IMG_1_BURST003.jpg", Color.BLUE, now, null);
        open(openGrid(1), 0);
        View badge = page().findViewById(R.id.ll_burst);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Burst: 3 pictures", ((TextView) badge.findViewById(R.id.burst)).getText().toString());
        badge.performClick();
        idle();
        View burst = activity.getSupportFragmentManager().findFragmentById(R.id.fl_flag).getView();
        ViewPager frames = burst.findViewById(R.id.view_pager);
        TextView title = burst.findViewById(R.id.tv_title);
        assertTrue(idleUntil(() -> frames.getChildCount() == 3));
        // Nothing is chosen at first, so save starts disabled.
        assertEquals("0 selected", title.getText().toString());
        assertFalse(burst.findViewById(R.id.bt_save).isEnabled());

        // keeps the first and the last frame
        for (int frame : new int[]{0, 2}) {
            // Switching without a smooth scroll lets frameAt find the page right after idle.
            frames.setCurrentItem(frame, false);
            idle();
            // A tap on a frame's image toggles it into the selection.
            frameAt(frames).findViewById(R.id.iv_burst).performClick();
        }
        assertEquals("2 selected", title.getText().toString());
        burst.findViewById(R.id.bt_save).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The unchosen middle frame is deleted and the viewer returns.
        assertTrue(idleUntil(() -> !second.exists() && viewer() != null && viewer().isVisible()));
        // Kept frames lose their BURST and COVER marks: IMG_1_BURST001_COVER becomes IMG_1_001 and
        // IMG_1_BURST003 becomes IMG_1_003, so the old names no longer exist.
        assertTrue(new File(cameraDir(), "IMG_1_001.jpg").exists());
        assertTrue(new File(cameraDir(), "IMG_1_003.jpg").exists());
        assertFalse(first.exists() || third.exists());
    }

    /** The page that the burst screen shows now. */
    private static View frameAt(ViewPager frames) {
        for (int i = 0; i < frames.getChildCount(); i++) {
            // The shown page is the one whose left edge equals the pager's scroll offset, which
            // holds only when no scroll is under way.
            if (frames.getChildAt(i).getLeft() == frames.getScrollX()) return frames.getChildAt(i);
        }
        return null;
    }

    @Test
    public void detailsListThePicturesExif() throws Exception {
        File picture = writePicture(cameraDir(), "b.jpg", Color.GREEN, now, null);
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        // Known tag values for the dialog to format: flash 1 is shown as On and 0.004 s as 1/250.
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_FLASH, "1");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.saveAttributes();
        PhotoPagerFragment viewer = open(openGrid(1), 0);
        Toolbar toolbar = viewer.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_photo_info, 0);
        idle();
        Dialog details = latestDialog();
        assertTrue(details.isShowing());
        List<String> rows = texts(details.findViewById(R.id.rv_details));
        // containsAll ignores order and extra rows, and the list doubles as the failure message.
        // Location reads Unknown because no GPS tags were written, and the title drops the
        // extension.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Title: b", "Type: image/jpeg",
                "Resolution: 64 * 48", "Maker: Acme", "Flash: On", "Exposure time: 1/250",
                "Location: Unknown", "Path: " + picture.getAbsolutePath())));
    }

    @Test
    public void aTappedVideoPlaysInThePlayer() throws Exception {
        writePicture(cameraDir(), "a.jpg", Color.RED, now - 60000, null);
        // An empty clip is enough, since the test stops at the player's start call and needs no
        // frames.
        new FileOutputStream(new File(cameraDir(), "clip.mp4")).close();
        RecyclerView grid = openGrid(2);
        // Child 1 is the newest cell, the video, which was created after the picture dated a
        // minute back.
        grid.getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("video/mp4", play.getType());
        // Robolectric only records the started intent, so the player is built from it by hand.
        MovieActivity player = Robolectric.buildActivity(MovieActivity.class, play).setup().get();
        ShadowVideoView shown = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(play.getData().toString(), shown.getVideoURIString());
        assertEquals(ShadowVideoView.START, shown.getCurrentVideoState());
    }

    @Test
    public void anotherAppsViewOpensThePictureInTheViewer() throws Exception {
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        File green = writePicture(cameraDir(), "b.jpg", Color.GREEN, now - 60000, null);
        // The store is filled before idOf, which needs the green picture's row.
        fillStore(Environment.getExternalStorageDirectory());
        Uri uri = idOf(green);
        // Permissions are granted up front here instead of through the prompt that openGrid
        // answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storagePermissions());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), PhotoPagerActivity.class);
        PhotoPagerActivity external = Robolectric.buildActivity(PhotoPagerActivity.class, view).setup().get();
        latestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(idleUntil(() -> external.findViewById(R.id.view_pager) != null));
        ViewPager pages = external.findViewById(R.id.view_pager);
        // Opened from a content Uri, the viewer still pages through both pictures and starts on
        // green, the second newest.
        assertTrue(idleUntil(() -> pages.getAdapter().getCount() == 2 && pages.getCurrentItem() == 1));
        assertTrue(idleUntil(() -> centreColor(external) == Color.GREEN));
    }

    /** The media-store row of the file. */
    private static Uri idOf(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            // The file must already have a row, as fillStore gives it; column 0 is its _ID.
            c.moveToFirst();
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }

    @Test
    public void theSlideshowTurnsAPageEveryThreeSecondsUntilATap() throws Exception {
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        writePicture(cameraDir(), "b.jpg", Color.GREEN, now - 60000, null);
        writePicture(cameraDir(), "c.jpg", Color.BLUE, now - 120000, null);
        PhotoPagerFragment viewer = open(openGrid(3), 0);
        ((Toolbar) viewer.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_play_slide, 0);
        // After the slideshow menu action, 3100 ms is just past the first three-second turn, so
        // the pager's item is already 1 while the page is still moving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, pager().getCurrentItem());
        // the turn takes 800 ms; then the page shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(Color.GREEN, centreColor());

        View image = page().findViewById(R.id.versatile_image_view);
        long t = SystemClock.uptimeMillis();
        // A single tap, down and up 50 ms apart, stops the slideshow, and five more seconds,
        // longer than one turn, leave page 1 in place.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void theBottomBarDeletesTheShownPicture() throws Exception {
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        File green = writePicture(cameraDir(), "b.jpg", Color.GREEN, now - 60000, null);
        open(openGrid(2), 1);
        // The bottom bar lives in a popup window, not in the activity's views, so it is found
        // through the latest popup.
        RecyclerView bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.rv_bottom);
        assertEquals(Arrays.asList("Share", "Edit", "Delete"), texts(bar));
        // Child 2 is Delete, going by the labels asserted above.
        bar.getChildAt(2).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The page count drops from 2 to 1, and the remaining red picture shows.
        assertTrue(idleUntil(() -> !green.exists() && pager().getAdapter().getCount() == 1));
        assertTrue(idleUntil(() -> centreColor() == Color.RED));
    }

    @Test
    public void anEditedPictureComesBackAsTheShownPage() throws Exception {
        writeJpeg("a.jpg", Color.RED, 100, 100);
        open(openGrid(1), 0);
        RecyclerView bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.rv_bottom);
        // Child 1 is Edit.
        bar.getChildAt(1).performClick();
        // The editor is started for a result, so the viewer receives its answer through
        // receiveResult below.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImgEditActivity.class.getName(), edit.getComponent().getClassName());

        // the editor saves its result beside the picture and hands back its media-store row
        File edited = writeJpeg("a_edit.jpg", Color.BLUE, 100, 100);
        // Indexes the new file so idOf can find its row.
        fillStore(cameraDir());
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(idOf(edited)));
        // The original and the edit are both pages, and the edit is the one shown.
        assertTrue(idleUntil(() -> pager().getAdapter().getCount() == 2 && centreColor() == Color.BLUE));
    }
}
