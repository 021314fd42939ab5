/*
 * Drives GalleryActivity through Robolectric as a user does it: launch, the storage permission
 * answer, the consent dialog, the Pictures and Albums tabs, the options menus, selection mode,
 * copying into an album, and the picker that other apps use. Launching, answering permissions,
 * finding dialogs, waiting and filling files and the media store all go through the statically
 * imported GalleryHost helpers. Consent is kept both in preferences and in a static flag, so both
 * are reset before each test. Pictures are written in chosen colours, so each test can find them
 * on screen by sampling the centre pixel of a loaded thumbnail.
 */
package com.transsion.aigallery.activities;

import static com.transsion.aigallery.activities.GalleryHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.transsion.aigallery.R;
import com.transsion.aigallery.location.ShadowPlaceGeocoder;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.gdpr.util.GdprPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the gallery's start and its two tabs, run from the launcher as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used to age the test files.
     */
    private static final long DAY = 86400000L;
    /**
     * Taken once per test instance, so every file time and every expected date label is relative
     * to the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Runs before each test. The accept lives both in GdprPrefs and in the static AppConfig flag,
     * so an accept left from an earlier test would otherwise skip the consent dialog.
     */
    @Before
    public void forgetConsent() {
        GdprPrefs.setAccepted(RuntimeEnvironment.getApplication(), false);
        AppConfig.privacyAccepted = false;
    }

    /** Launches, grants storage and accepts the consent. */
    private GalleryActivity openGallery() throws Exception {
        // The flags mean storage granted and not refused for good, as the other tests use them;
        // the consent dialog is then the latest dialog, and its positive button accepts it.
        GalleryActivity activity = launch().get();
        answerStorage(activity, true, false);
        latestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        idle();
        return activity;
    }

    @Test
    public void startAsksStorageThenConsentAndRemembersTheAccept() throws Exception {
        GalleryActivity activity = launch().get();
        // Before any answer is given, the splash shows and exactly the storage permissions are
        // requested.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_log).getVisibility());
        assertEquals(Arrays.asList(storagePermissions()),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerStorage(activity, true, false);
        Dialog consent = latestDialog();
        assertTrue(consent.isShowing());
        assertNotNull(consent.findViewById(R.id.tv_dialog_content));
        // Neither AppConfig service switch is on before the accept, and both are on after it.
        assertFalse(AppConfig.isFirebaseEnabled() || AppConfig.isFlurryEnabled());
        consent.findViewById(R.id.btn_dialog_positive).performClick();
        idle();
        assertFalse(consent.isShowing());
        assertTrue(AppConfig.isFirebaseEnabled() && AppConfig.isFlurryEnabled());
        assertFalse(activity.isFinishing());
        // The splash hides only after the accept, on a later pass, so the test waits for it.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.splash_log).getVisibility() == View.GONE));
        // containsAll ignores any other text under the tab layout and checks only the two tab
        // labels.
        assertTrue(texts(activity.findViewById(R.id.tl_Group)).containsAll(Arrays.asList("Pictures", "Albums")));

        // the next start, in a new process: storage is held and the consent is remembered, so no dialog comes
        AppConfig.privacyAccepted = false;
        // A second launch with the preference still accepted must turn the switches on again
        // without asking.
        GalleryActivity next = launch().get();
        idle();
        assertTrue(AppConfig.isFirebaseEnabled() && AppConfig.isFlurryEnabled());
        // latestDialog still returns the first consent dialog, which proves the second start
        // showed none.
        assertEquals(consent, latestDialog());
        assertFalse(consent.isShowing());
        assertFalse(next.isFinishing());
        assertTrue(texts(next.findViewById(R.id.tl_Group)).contains("Albums"));
    }

    @Test
    public void closingTheConsentFinishesTheApp() {
        GalleryActivity activity = launch().get();
        answerStorage(activity, true, false);
        // The cancel icon is the close path; it must finish the activity and leave both switches
        // off.
        latestDialog().findViewById(R.id.iv_dialog_cancel).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(AppConfig.isFirebaseEnabled() || AppConfig.isFlurryEnabled());
    }

    @Test
    public void refusingStorageFinishesTheApp() {
        GalleryActivity activity = launch().get();
        // A plain refusal, not for good, finishes the activity at once and never shows a dialog,
        // so latestDialog is null.
        answerStorage(activity, false, false);
        assertTrue(activity.isFinishing());
        assertNull(latestDialog());
    }

    @Test
    public void refusingStorageForGoodOffersTheSettingsFirst() {
        ActivityController<GalleryActivity> controller = launch();
        GalleryActivity activity = controller.get();
        // Refused for good: the settings offer appears instead of the activity finishing.
        answerStorage(activity, false, true);
        // back from Home while the offer shows: the start asks again and the offer comes back
        controller.pause().stop().restart().resume();
        // The restart asks for storage again; a second refusal for good must still leave one offer
        // showing rather than finish.
        answerStorage(activity, false, true);
        assertFalse(activity.isFinishing());
        Dialog offer = latestDialog();
        assertTrue(offer.isShowing());
        ((androidx.appcompat.app.AlertDialog) offer).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // back from the settings without the permission
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // A cancelled return from settings, with no permission, must finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void picturesTabShowsTheCameraAlbumNewestFirstUnderDayHeaders() throws Exception {
        // old.jpg is 400 days back, so it falls under a dated header of its own; paris.jpg is one
        // minute old and the video is stamped now, so both sit under Today.
        writePicture(cameraDir(), "old.jpg", Color.BLUE, now - 400 * DAY, null);
        // For these coordinates the grid is expected to show "Paris", resolved through the
        // ShadowPlaceGeocoder set on the class.
        writePicture(cameraDir(), "paris.jpg", Color.RED, now - 60000, new double[]{48.85, 2.35});
        File video = new File(cameraDir(), "clip.mp4");
        // The video is an empty file; only its name and modification time matter to the checks
        // below.
        new FileOutputStream(video).close();
        video.setLastModified(now);
        // Called after every file is written, so the store is filled from the final set of files.
        fillStore(Environment.getExternalStorageDirectory());
        GalleryActivity activity = openGallery();
        RecyclerView grid = activity.findViewById(R.id.rv_album);
        // Waits for both the place label and a red thumbnail at child 2, since names and images
        // load asynchronously.
        assertTrue(idleUntil(() -> texts(grid).contains("Paris") && pixel(grid, 2) == Color.RED));

        // header, video, picture of today; header, picture of the older year
        assertEquals("Today", texts(grid.getChildAt(0)).get(0));
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iv_video).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.iv_video).getVisibility());
        // The default-locale pattern the older header is expected to use.
        String oldDate = new java.text.SimpleDateFormat("MM/dd/yyyy").format(now - 400 * DAY);
        // texts lists labels in child order: today's header, the place name on the picture, then
        // the older header; the video adds no text.
        assertEquals(Arrays.asList("Today", "Paris", oldDate), texts(grid));
        // Child 4 is the old picture under its header, and its blue thumbnail may load later than
        // the red one.
        assertTrue(idleUntil(() -> pixel(grid, 4) == Color.BLUE));
    }

    @Test
    public void anEmptyCameraAlbumOffersTheCamera() throws Exception {
        // No pictures are written, so the camera album is empty.
        fillStore(Environment.getExternalStorageDirectory());
        GalleryActivity activity = openGallery();
        View empty = activity.findViewById(R.id.layout_empty);
        assertTrue(idleUntil(() -> empty.getVisibility() == View.VISIBLE));
        View camera = empty.findViewById(R.id.tv_go_camera);
        assertEquals(View.VISIBLE, camera.getVisibility());
        // Tapping records the still-image camera intent in the shadow instead of starting a
        // camera.
        camera.performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void albumsTabListsTheAlbumsAndOpensThem() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        writePicture(cameraDir(), "b.jpg", Color.RED, now - DAY, null);
        // Trip sits under Pictures and gets its own row, while Misc/Stuff is expected to be
        // grouped under Other albums.
        writePicture(new File(root, "Pictures/Trip"), "t.jpg", Color.GREEN, now, null);
        writePicture(new File(root, "Misc/Stuff"), "s.jpg", Color.YELLOW, now, null);
        fillStore(root);
        GalleryActivity activity = openGallery();
        ((TabLayout) activity.findViewById(R.id.tl_Group)).getTabAt(1).select();
        RecyclerView list = activity.findViewById(R.id.rv_album_set);
        // Six texts make three rows of a name and a count; waiting for the red Camera cover as
        // well makes sure the first row's image has loaded.
        assertTrue(idleUntil(() -> texts(list).size() == 6 && pixel(list, 0, R.id.iv_picture) == Color.RED));
        // plain strips the direction marks from album names before they are compared.
        assertEquals(Arrays.asList("Camera", "2"), plain(texts(list.getChildAt(0))));
        assertEquals(Arrays.asList("Trip", "1"), plain(texts(list.getChildAt(1))));
        assertEquals(Arrays.asList("Other albums", "1"), plain(texts(list.getChildAt(2))));

        // Opening Other albums shows Stuff with its count in the fl_flag container, and back must
        // empty it again.
        list.getChildAt(2).performClick();
        View stack = activity.findViewById(R.id.fl_flag);
        assertTrue(idleUntil(() -> plain(texts(stack)).containsAll(Arrays.asList("Stuff", "1"))));
        activity.onBackPressed();
        assertTrue(idleUntil(() -> texts(stack).isEmpty()));

        list.getChildAt(0).performClick();
        // The Camera album opens as a day-grouped grid with a Today header, since a.jpg is dated
        // now.
        assertTrue(idleUntil(() -> plain(texts(stack)).containsAll(Arrays.asList("Camera", "Today"))));
        activity.onBackPressed();
        assertTrue(idleUntil(() -> texts(stack).isEmpty()));
        // Both back presses must pop the opened pages, leaving no fragment back-stack entry.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theOptionsMenusOfBothTabsShowTheirItems() throws Exception {
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        fillStore(Environment.getExternalStorageDirectory());
        GalleryActivity activity = openGallery();
        // The same Menu object is read in each wait, since its items change with the tab.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Add pictures is for user albums only; XShare is hidden where XShare is not installed
        assertTrue(idleUntil(() -> visibleTitles(menu).equals(Arrays.asList("Select", "Clean", "Collage"))));
        ((TabLayout) activity.findViewById(R.id.tl_Group)).getTabAt(1).select();
        // findItem returns null here, meaning the add item is removed on this tab rather than just
        // hidden.
        assertTrue(idleUntil(() -> menu.findItem(R.id.menu_add_picture) == null
                && visibleTitles(menu).equals(Arrays.asList("Clean", "Collage"))));
    }

    @Test
    public void selectionModeShowsOneBackAndTheSelectAllOnTheScreen() throws Exception {
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        fillStore(Environment.getExternalStorageDirectory());
        GalleryActivity activity = openGallery();
        RecyclerView grid = activity.findViewById(R.id.rv_album);
        // More than one child means a header and at least one picture; child 1 is that picture.
        assertTrue(idleUntil(() -> grid.getChildCount() > 1));
        // A long press enters selection mode with that picture selected.
        grid.getChildAt(1).performLongClick();
        assertTrue(idleUntil(() -> texts(activity.getWindow().getDecorView()).contains("1 selected")));
        assertBarFits(activity);
    }

    /** AppCompat's close button is hidden, so the bar's own left button is the only back; the right one fits. */
    private static void assertBarFits(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window.
        assertFalse(screen.findViewById(androidx.appcompat.R.id.action_mode_close_button).isShown());
        // getLocationOnScreen fills x and then y; only x is checked here.
        int[] at = new int[2];
        View right = screen.findViewById(R.id.iv_right);
        right.getLocationOnScreen(at);
        // The right edge, x plus width, must not pass the screen width: on a 1080-wide screen, x
        // 1010 with width 80 gives 1090 and fails.
        assertTrue(right.isShown() && at[0] + right.getWidth() <= screen.getWidth());
    }

    @Test
    public void addToAlbumCopiesTheSelectionIntoTheChosenAlbum() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        writePicture(new File(root, "Pictures/Trip"), "t.jpg", Color.GREEN, now, null);
        fillStore(root);
        GalleryActivity activity = openGallery();
        RecyclerView grid = activity.findViewById(R.id.rv_album);
        assertTrue(idleUntil(() -> grid.getChildCount() > 1));
        grid.getChildAt(1).performLongClick();
        idle();
        // The selection's action bar is a PopupWindow, found as the latest popup the application
        // shadow recorded.
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) bar.getContentView().findViewById(R.id.rv_bottom)).getChildAt(0).performClick();
        idle();
        AlertDialog albums = (AlertDialog) latestDialog();
        RecyclerView list = albums.findViewById(R.id.rv_option_dialog);
        // The dialog lists Trip alone.
        assertEquals(Arrays.asList("Trip"), plain(texts(list)));
        // Ticks the row's checkable view, then confirms with the positive button.
        list.getChildAt(0).findViewById(R.id.ct_option_dialog).performClick();
        idle();
        albums.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The copy keeps its file name inside the chosen album's folder.
        File copy = new File(root, "Pictures/Trip/a.jpg");
        assertTrue(idleUntil(copy::exists));
        // The copy must also be in the media store: exactly one row with its path in the DATA
        // column.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DATA + "=?", new String[]{copy.getPath()}, null)) {
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void otherAppsReachThePickerAndGetTheTappedItem() throws Exception {
        writePicture(cameraDir(), "a.jpg", Color.RED, now, null);
        fillStore(Environment.getExternalStorageDirectory());
        // This image intent also starts the picker below, so it is kept in a variable.
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // the editor and the collage pick with the last intent
        for (Intent intent : new Intent[]{getContent, new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"),
                new Intent(Intent.ACTION_PICK).setType("image/*"),
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)}) {
            // Each intent must resolve with GalleryActivity first; the intent's text is the
            // assertion message, so a failure names its case.
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            assertEquals(intent.toString(), GalleryActivity.class.getName(), found.get(0).activityInfo.name);
        }
        // Started as a picker, the activity still asks for storage and consent.
        GalleryActivity activity = launch(getContent).get();
        answerStorage(activity, true, false);
        latestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        RecyclerView grid = activity.findViewById(R.id.rv_album);
        assertTrue(idleUntil(() -> grid.getChildCount() > 1));
        // Picker mode must meet the same bar layout rules as selection mode.
        assertBarFits(activity);
        // In picker mode a plain tap returns the item instead of opening it, so the activity
        // finishes with RESULT_OK.
        grid.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri picked = shadowOf(activity).getResultIntent().getData();
        // The returned URI must resolve back to the written file's path through the DATA column.
        try (Cursor row = activity.getContentResolver().query(picked, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(new File(cameraDir(), "a.jpg").getPath(), row.getString(0));
        }
    }

    /**
     * Titles of the visible items in menu order; hidden items are skipped, so the order of the
     * expected list matters.
     */
    private static List<String> visibleTitles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Texts without the direction marks that album names carry. */
    private static List<String> plain(List<String> texts) {
        List<String> out = new ArrayList<>();
        // The class matches the left-to-right and right-to-left marks, and replaceAll removes
        // every occurrence.
        for (String t : texts) out.add(t.replaceAll("[\u200e\u200f]", ""));
        return out;
    }

    private static int pixel(RecyclerView list, int row) {
        // Samples the grid thumbnail, iv_picture.
        return pixel(list, row, R.id.iv_picture);
    }

    /** The centre colour of the row's image, rounded to pure colours, or 0 when none is loaded. */
    private static int pixel(RecyclerView list, int row, int imageId) {
        // A row that isn't laid out yet counts as not loaded, so idleUntil keeps waiting instead
        // of throwing.
        if (row >= list.getChildCount()) return 0;
        Drawable drawable = ((ImageView) list.getChildAt(row).findViewById(imageId)).getDrawable();
        // A missing image, or any drawable that isn't a bitmap, also reads as 0.
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel above 200 snaps to 255 and the rest to 0, so scaled thumbnails still
        // compare: (230,12,9) becomes Color.RED. Black gives an opaque value, never 0, so it stays
        // apart from "not loaded".
        return Color.rgb(Color.red(c) > 200 ? 255 : 0, Color.green(c) > 200 ? 255 : 0, Color.blue(c) > 200 ? 255 : 0);
    }
}
