/*
 * Drives the cleaner end to end under Robolectric, starting from LauncherActivity. Setup writes
 * five PNGs, has MediaProvider index them, and waits for HomeActivity to finish scanning. Each
 * test then opens a set screen from home, deletes through it, and checks both the file and the
 * media store. The helpers poll the main looper while background work runs, follow each started
 * Intent into the next activity, and tap list items and dialogs.
 */
package com.jalrelor.cleaner.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.util.FileSizeFormatter;
import com.jalrelor.cleaner.view.clusterset.ClusterSetDetailActivity;
import com.jalrelor.cleaner.view.home.HomeActivity;
import com.jalrelor.cleaner.view.simpleset.SimpleSetDetailActivity;
import com.jalrelor.cleaner.view.singlepicture.PicturePagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The cleaner as the gallery opens it (LauncherAction's Intent): home scans real pictures of the
 * media store into blurred, dark and similar ones, and the set screens delete them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    /**
     * similar and best come from the same seed four grey levels apart, and copy is a byte copy of
     * similar.
     */
    private File blurred, dark, similar, best, copy;
    private ActivityController<HomeActivity> home;

    /** A 200x150 PNG: noise in [low, low + range) per pixel (shifted by shift), or a smooth grey ramp when range is 0. */
    private static File picture(String name, int low, int range, int shift) throws Exception {
        // Everything goes in one folder, so a single scan of external storage indexes it.
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Cleaner");
        dir.mkdirs();
        int[] pixels = new int[200 * 150];
        // A fixed seed gives every call the same noise, so similar and best differ only by shift.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            // With range 0 the grey value follows the column: x=0 gives 60 and x=199 gives
            // 60+199*140/200 = 199. dark gets 0..39, similar 60..199 and best 64..203.
            int v = range == 0 ? 60 + (i % 200) * 140 / 200 : low + random.nextInt(range) + shift;
            // Packs the grey value into red, green and blue of an opaque ARGB pixel.
            pixels[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Polls for up to 20 seconds. Idling runs the results that background work posts to the main
     * thread, and the sleep gives that work time. Once the deadline passes, assertTrue fails the
     * test.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Checks that the last started activity is of the expected class, then builds it from that
     * same Intent and takes it to the resumed state.
     */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * A detached RecyclerView has no view holders until it is measured and laid out, so it is
     * sized to 480x800 first.
     */
    private static void clickItem(Activity screen, int position, int viewId) {
        RecyclerView list = screen.findViewById(R.id.list_set);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    /**
     * Deleting goes through a confirmation dialog. Only its positive button starts the deletion.
     */
    private static void confirmDelete(Activity screen) {
        screen.findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * True while the media store still has a row whose DATA column equals the file's path.
     */
    private static boolean inStore(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + "=?", new String[] {file.getPath()}, null)) {
            return c.getCount() > 0;
        }
    }

    private String text(int id) {
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    /** Opens the cleaner as the gallery's clean menu does and waits for the scan to end. */
    @Before
    public void scan() throws Exception {
        blurred = picture("blurred.png", 0, 0, 0);
        dark = picture("dark.png", 0, 40, 0);
        similar = picture("similar.png", 60, 140, 0);
        best = picture("best.png", 60, 140, 4);
        copy = new File(similar.getParentFile(), "copy.png");
        Files.copy(similar.toPath(), copy.toPath());
        // The provider only knows about the files after this scan, so it has to run after all five
        // are written.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).scan(Environment.getExternalStorageDirectory());

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)).setup().get();
        // The launcher finishes itself once it has started home.
        assertTrue(launcher.isFinishing());
        home = next(launcher, HomeActivity.class);
        // The scan has ended once home hides its loading progress.
        idleUntil(() -> home.get().findViewById(R.id.progress_loading).getVisibility() == View.GONE);
    }

    @After
    public void leave() {
        home.pause().stop().destroy();
    }

    @Test
    public void homeShowsTheSizesOfBlurredDarkAndSimilarPictures() {
        assertEquals(FileSizeFormatter.formatSize(blurred.length()), text(R.id.text_blur_size));
        assertEquals(FileSizeFormatter.formatSize(dark.length()), text(R.id.text_dark_size));
        // all three alike: the copy, the third to join, counts too
        assertEquals(FileSizeFormatter.formatSize(similar.length() + best.length() + copy.length()), text(R.id.text_similar_size));
        // Advances the main looper's clock by two seconds before the total is read, so delayed
        // posts have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long total = blurred.length() + dark.length() + similar.length() + best.length() + copy.length();
        assertEquals(FileSizeFormatter.formatSize(total), text(R.id.tv_digit) + " " + text(R.id.tv_unit));
        // The back arrow closes home.
        home.get().findViewById(R.id.img_back).performClick();
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void blurredPicturesAreDeletedFromTheirList() throws Exception {
        // a look at the dark list first: its stop reloads the pictures from the media store
        home.get().findViewById(R.id.layout_dark).performClick();
        // Opening and closing the dark list before the blurred one tests that a reload leaves the
        // blurred set correct.
        next(home.get(), SimpleSetDetailActivity.class).pause().stop().destroy();
        home.get().findViewById(R.id.layout_blur).performClick();
        SimpleSetDetailActivity list = next(home.get(), SimpleSetDetailActivity.class).get();
        // One of the one blurred pictures is checked.
        assertEquals("(1/1)", ((TextView) list.findViewById(R.id.text_pic_num)).getText().toString());

        // The size is read before deleting, because length() of a missing file is 0.
        String freed = FileSizeFormatter.formatSize(blurred.length()) + " freed";
        confirmDelete(list);
        idleUntil(list::isFinishing);
        assertFalse(blurred.exists());
        assertFalse(inStore(blurred));
        // Only the blurred picture goes; the other files stay.
        assertTrue(dark.exists() && similar.exists() && best.exists());
        assertEquals(freed, ShadowToast.getTextOfLatestToast());
        // home's total keeps what the other sets hold
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The total still holds the dark and all similar pictures, with blurred subtracted.
        long total = dark.length() + similar.length() + best.length() + copy.length();
        assertEquals(FileSizeFormatter.formatSize(total), text(R.id.tv_digit) + " " + text(R.id.tv_unit));
    }

    @Test
    public void similarPicturesKeepTheBestOne() throws Exception {
        home.get().findViewById(R.id.layout_similar).performClick();
        ClusterSetDetailActivity list = next(home.get(), ClusterSetDetailActivity.class).get();

        confirmDelete(list);
        // The default choice removes similar and its byte copy and keeps best.
        idleUntil(() -> !similar.exists() && !copy.exists());
        assertTrue(best.exists());
        assertTrue(inStore(best));
        // The store row of a deleted picture goes along with its file.
        assertFalse(inStore(similar));
    }

    @Test
    public void aDarkPictureIsUncheckedThenDeletedFromThePager() throws Exception {
        home.get().findViewById(R.id.layout_dark).performClick();
        SimpleSetDetailActivity list = next(home.get(), SimpleSetDetailActivity.class).get();
        // Tapping the thumbnail of the only dark picture opens the pager.
        clickItem(list, 0, R.id.img_item);
        PicturePagerActivity pager = next(list, PicturePagerActivity.class).get();
        // The title shows position 1 of 1.
        assertEquals("1/1", ((TextView) pager.findViewById(R.id.text_title)).getText().toString());

        // Unchecks the picture in the pager.
        pager.findViewById(R.id.layout_check_one).performClick();
        // The list screen reflects the uncheck as "(0/1)", and the pager's single-delete button
        // stays usable.
        idleUntil(() -> !list.isFinishing() && pager.findViewById(R.id.layout_delete_one).isEnabled()
                && ((TextView) list.findViewById(R.id.text_pic_num)).getText().toString().equals("(0/1)"));
        pager.findViewById(R.id.layout_delete_one).performClick();
        // Deleting the only picture closes the pager.
        idleUntil(pager::isFinishing);
        assertFalse(dark.exists());
        assertFalse(inStore(dark));
    }
}
