/*
 * Robolectric tests of the collage activity, backed by a real MediaProvider registered for the
 * media authority. picture() writes small coloured PNGs into the camera folder and registers them.
 * start() launches the activity with their Uris and waits until a template is laid out. The user's
 * side sends touches and button clicks in cover pixels, which event() scales to view pixels.
 * render() draws the view and returns the full 900 x 1200 collage, whose pixels the tests check
 * against pane coordinates from the class comment.
 */
package com.renleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The collage maker, started as the gallery's Puzzle menu starts it, on pictures in the media
 * store. Three pictures give the 900x1200 templates of jigsaw/3: "grid" has panes
 * [24,24,438,588], [462,24,876,588] and [24,612,876,1176]; "feature" has [24,24,876,588] on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawMainActivityTest {

    /**
     * FRAME is the light grey the template paints between and around the panes.
     */
    private static final int RED = 0xFFE02020, GREEN = 0xFF20C020, BLUE = 0xFF2040E0, FRAME = 0xFFEEEEEE;
    /** Centre of the first pane of the grid template, in cover pixels. */
    private static final int CX = 231, CY = 306;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Pictures are written here so the media store lists them as camera pictures.
     */
    private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    private MediaProvider store;
    private JigsawMainActivity activity;
    private XJigsawEditView editView;
    /**
     * Timestamps for synthetic touches; every event moves it on, so events always arrive in time
     * order.
     */
    private long clock = SystemClock.uptimeMillis();

    @Before
    public void setUp() {
        // Both storage permissions are granted for every test; one test later takes write access
        // away again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh media store is registered before each test, so every test starts with no
        // pictures listed.
        store = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void opensTheFirstTemplateFilledWithThePictures() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));

        Bitmap collage = render();
        assertEquals(900, collage.getWidth());
        assertEquals(1200, collage.getHeight());
        // (231, 306) is the middle of the first grid pane: (24 + 438) / 2 and (24 + 588) / 2.
        assertEquals(RED, collage.getPixel(CX, CY));
        // 669 is the middle of the second pane, (462 + 876) / 2. (450, 894) is the middle of the
        // bottom pane: (24 + 876) / 2 and (612 + 1176) / 2.
        assertEquals(GREEN, collage.getPixel(669, CY));
        assertEquals(BLUE, collage.getPixel(450, 894));
        // y = 600 lies in the gap between the top row, which ends at 588, and the bottom pane,
        // which starts at 612, so only frame shows there.
        assertEquals(FRAME, collage.getPixel(450, 600));
        // Template items are the children of the first child of the selection strip. Three
        // pictures offer two templates, and the first is marked as selected.
        LinearLayout strip = (LinearLayout) ((BottomScrollView) activity.findViewById(R.id.jigsaw_template_select)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.jigsaw_item_select).getVisibility());
    }

    @Test
    public void refusesWhatItCannotLoad() throws Exception {
        Uri red = picture("a", RED, false);
        // a picture whose file is not a picture
        File broken = new File(camera, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        // The scan adds the unreadable file to the media store next to the red picture.
        store.scan(camera);
        Uri unreadable = null;
        // Only two rows exist, so the one that is not the red picture is the broken file.
        for (Uri uri : mediaUris()) {
            if (!uri.equals(red)) unreadable = uri;
        }
        // No picture has id 999, so this Uri cannot be opened.
        Uri unknown = Uri.parse("content://media/external/images/media/999");
        List<Uri> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) ten.add(red);

        // Four lists are each refused with the same toast: one with an unknown Uri, one with an
        // unreadable picture, ten pictures, and none at all.
        for (List<Uri> uris : new List[] {Arrays.asList(red, unknown), Arrays.asList(red, unreadable), ten, new ArrayList<Uri>()}) {
            start(uris);
            assertTrue(uris.toString(), activity.isFinishing());
            assertEquals(app.getString(R.string.fail_to_load_image), ShadowToast.getTextOfLatestToast());
        }

        // Two readable pictures are still refused once write access is denied.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(Arrays.asList(red, red));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTemplateInTheStripRelaysThePictures() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));

        LinearLayout strip = (LinearLayout) ((BottomScrollView) activity.findViewById(R.id.jigsaw_template_select)).getChildAt(0);
        // Item 1 is the feature template.
        strip.getChildAt(1).performClick();

        Bitmap collage = render();
        // In that template the first picture fills the full-width top pane, so (669, CY) is red as
        // well. The second and third pictures sit in the bottom row, left and right.
        assertEquals(RED, collage.getPixel(669, CY));
        assertEquals(GREEN, collage.getPixel(CX, 894));
        assertEquals(BLUE, collage.getPixel(669, 894));
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.jigsaw_item_select).getVisibility());
        assertEquals(View.INVISIBLE, strip.getChildAt(0).findViewById(R.id.jigsaw_item_select).getVisibility());
    }

    @Test
    public void aTapFocusesAPaneAndATapOnItAgainLetsGo() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));
        View toolbar = activity.findViewById(R.id.jigsaw_toolbar);

        // Tapping the first pane focuses it and shows the toolbar at its left edge, a margin of 0.
        tap(CX, CY);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).leftMargin);

        tap(669, CY);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The toolbar moves to the second pane's left edge, 462 cover pixels, turned into view
        // pixels and less 8. For example, in a view 720 wide the scale is 0.8, giving 369 - 8 =
        // 361.
        assertEquals((int) (462 * scale()) - 8, ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).leftMargin);
        // Tapping the focused pane again lets go of it and hides the toolbar.
        tap(669, CY);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
    }

    @Test
    public void theToolbarTurnsEnlargesAndShrinksTheFocusedPicture() throws Exception {
        start(picture("a", RED, true), picture("b", GREEN, false), picture("c", BLUE, false));
        // the bar runs up from the picture's middle, 113 to 226 cover pixels above it
        assertTrue(isDark(render().getPixel(CX, CY - 150)));
        tap(CX, CY);

        // turned, the picture covers the pane at a larger scale: the bar runs right, 150 to 301
        activity.findViewById(R.id.jigsaw_tool_rotate).performClick();
        Bitmap collage = render();
        // A 75 x 100 picture covers the 414 x 564 pane at max(5.52, 5.64) = 5.64, so the bar's 20
        // to 40 pixels above the middle become 113 to 226. Turned, the picture is 100 x 75 and
        // covers at max(4.14, 7.52) = 7.52, which gives 150 to 301 to the right.
        assertTrue(isDark(collage.getPixel(CX + 180, CY)));
        assertFalse(isDark(collage.getPixel(CX, CY - 150)));

        // 165 to 331, then 149 to 298
        activity.findViewById(R.id.jigsaw_tool_enlarge).performClick();
        // Enlarging multiplies the scale by 1.1, so 150.4 to 300.8 becomes 165 to 331, and 158
        // falls short of the bar.
        assertFalse(isDark(render().getPixel(CX + 158, CY)));
        activity.findViewById(R.id.jigsaw_tool_shrink).performClick();
        // Shrinking multiplies by 0.9 from there, so 165.4 to 330.9 becomes 149 to 298, not back
        // to 150 to 301; 158 is on the bar again.
        assertTrue(isDark(render().getPixel(CX + 158, CY)));
    }

    @Test
    public void changeSendsThePickedPictureToTheFocusedPane() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));
        tap(CX, CY);

        // The change tool asks the gallery to pick from the external images.
        activity.findViewById(R.id.jigsaw_tool_change).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri yellow = picture("d", 0xFFE0E020, false);
        // Handing back the yellow picture's Uri as the pick result puts it in the focused first
        // pane and leaves the others as they were.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(yellow));

        Bitmap collage = render();
        assertEquals(0xFFE0E020, collage.getPixel(CX, CY));
        assertEquals(GREEN, collage.getPixel(669, CY));
    }

    @Test
    public void aPictureFollowsTheFingerInItsPane() throws Exception {
        start(picture("a", RED, true), picture("b", GREEN, false), picture("c", BLUE, false));
        // The bar is only about 25 cover pixels either side of the middle (4.5 picture pixels at
        // 5.64), so 75 pixels to the right it is not there before the drag.
        assertFalse(isDark(render().getPixel(CX + 75, CY - 150)));

        // 75 cover pixels to the right, in steps as a finger moves
        float[][] path = new float[16][];
        // Sixteen points, 5 pixels apart, end at CX + 75, still inside the first pane.
        for (int i = 0; i < path.length; i++) path[i] = new float[] {CX + 5 * i, CY};
        drag(path);

        Bitmap collage = render();
        // The bar has moved 75 pixels to the right with the finger.
        assertTrue(isDark(collage.getPixel(CX + 75, CY - 150)));
        assertFalse(isDark(collage.getPixel(CX, CY - 150)));
    }

    @Test
    public void twoFingersTurnAndScaleThePicture() throws Exception {
        start(picture("a", RED, true), picture("b", GREEN, false), picture("c", BLUE, false));

        // from side by side, 100 apart, to one above the other, 125 apart: a quarter turn, 1.25 times the size
        pinch(new float[] {CX - 50, CY, CX + 50, CY}, new float[] {CX - 42, CY - 8, CX + 58, CY - 8},
                new float[] {CX, CY - 62.5f, CX, CY + 62.5f});

        Bitmap collage = render();
        // the bar now runs right from the middle, 188 to 376 cover pixels (150 to 301 unscaled)
        assertFalse(isDark(collage.getPixel(CX + 160, CY)));
        // As with the rotate button, a quarter turn covers the pane at 7.52, and 1.25 times that
        // turns 20 to 40 picture pixels into 188 to 376. So CX + 160 is before the bar and CX +
        // 198 is on it.
        assertTrue(isDark(collage.getPixel(CX + 198, CY)));
        assertFalse(isDark(collage.getPixel(CX, CY - 150)));
    }

    @Test
    public void draggingOntoAnotherPaneSwapsThePictures() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));

        float[][] path = new float[45][];
        // Forty-five points, 10 pixels apart, end at CX + 440 = 671, which is inside the second
        // pane (462 to 876).
        for (int i = 0; i < path.length; i++) path[i] = new float[] {CX + 10 * i, CY};
        drag(path);

        Bitmap collage = render();
        // The green picture now fills the first pane.
        assertEquals(GREEN, collage.getPixel(CX, CY));
        // the red picture drops the pan it made on its way out: it covers its new pane again
        assertEquals(RED, collage.getPixel(470, 30));
        // (470, 30) and (870, 580) sit near opposite corners of the second pane [462, 24, 876,
        // 588], so red at both means the picture covers the whole pane.
        assertEquals(RED, collage.getPixel(870, 580));
        assertEquals(BLUE, collage.getPixel(450, 894));
    }

    @Test
    public void saveWritesTheCollageIntoTheGalleryAndOpensIt() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));
        render();
        // the folder is fixed when the class loads, as on a device, where the storage root stays
        JigsawUtils.collageDir.getParentFile().mkdirs();

        long now = System.currentTimeMillis() / 1000;
        // Saving finishes the activity at once; the progress dialog is still showing as the file
        // is written.
        activity.findViewById(R.id.jigsaw_apply).performClick();

        assertTrue(activity.isFinishing());
        // the saving progress is up while the picture is written
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // The collage is opened with a view Intent whose data is its new media store Uri.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.JIGSA.action.VIEW", view.getAction());
        try (Cursor row = app.getContentResolver().query(view.getData(), new String[] {MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_MODIFIED},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 1 is the width, and the saved file is decoded for its height and colours
            // below.
            assertEquals(900, row.getInt(1));
            // the media store keeps these in seconds
            assertTrue(Math.abs(row.getLong(2) - now) < 5 && Math.abs(row.getLong(3) - now) < 5);
            File saved = new File(row.getString(0));
            assertEquals(JigsawUtils.collageDir, saved.getParentFile());
            Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
            assertEquals(1200, jpeg.getHeight());
            // JPEG compression shifts colours a little, so pixels are compared within 23 per
            // channel.
            assertTrue(near(RED, jpeg.getPixel(CX, CY)));
            assertTrue(near(GREEN, jpeg.getPixel(669, CY)));
            assertTrue(near(FRAME, jpeg.getPixel(450, 600)));
        }
    }

    @Test
    public void aCollageThatCannotBeWrittenIsNeitherRegisteredNorOpened() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));
        render();
        int before = mediaUris().size();
        // a file where the Collage folder goes, so the picture can't be written
        File dir = JigsawUtils.collageDir;
        dir.getParentFile().mkdirs();
        // The folder is emptied and removed, so a plain file can be created in its place.
        File[] old = dir.listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();
        dir.delete();
        // createNewFile fails if the folder could not be removed, and then this assertion fails.
        assertTrue(dir.createNewFile());
        try {
            activity.findViewById(R.id.jigsaw_apply).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            // The media store has no new row and no viewer is started.
            assertEquals(before, mediaUris().size());
            assertEquals(app.getString(R.string.save_picture_fail), ShadowToast.getTextOfLatestToast());
        } finally {
            // The plain file is removed even if an assertion fails, so the folder can be created
            // again later.
            dir.delete();
        }
    }

    @Test
    public void backAsksAndDiscardLeavesWithoutSaving() throws Exception {
        start(picture("a", RED, false), picture("b", GREEN, false), picture("c", BLUE, false));
        int before = mediaUris().size();

        // Back asks before leaving instead of finishing at once.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Discarding finishes the activity after the looper runs, and no picture is added to the
        // media store.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(before, mediaUris().size());
    }

    // --- the gallery's side ---

    /** A 75x100 picture in the camera folder, as the media store lists it; bar: a black bar up from its middle. */
    private Uri picture(String name, int color, boolean bar) throws IOException {
        camera.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(75, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the whole 75 x 100 bitmap with one colour.
        canvas.drawColor(color);
        if (bar) {
            android.graphics.Paint black = new android.graphics.Paint();
            // A default Paint draws in black. The bar spans x 33 to 42 and y 10 to 30, so it runs
            // 20 to 40 pixels above the picture's middle row of 50.
            canvas.drawRect(33, 10, 42, 30, black);
        }
        File file = new File(camera, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Scanning the folder registers the new file, so it can be looked up by its path.
        store.scan(camera);
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + " = ?",
                new String[] {file.getPath()}, null)) {
            c.moveToFirst();
            // Uses the id of the row for this file; the Uri has the same form the media store
            // hands out.
            return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + c.getLong(0));
        }
    }

    private List<Uri> mediaUris() {
        List<Uri> uris = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns._ID}, null, null, null)) {
            while (c.moveToNext()) uris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + c.getLong(0)));
        }
        return uris;
    }

    private void start(Uri... uris) throws InterruptedException {
        start(Arrays.asList(uris));
    }

    /** Starts the collage with the Intent that PuzzleMenu builds, handed over as a Parcel as the system does. */
    private void start(List<Uri> uris) throws InterruptedException {
        Intent intent = new Intent(app, JigsawMainActivity.class);
        // The list goes in as a serializable extra under "collage", the key the activity reads.
        intent.putExtra("collage", (Serializable) new ArrayList<>(uris));
        Parcel parcel = Parcel.obtain();
        // Writing the Intent to a Parcel and reading it back means the activity gets a
        // deserialized copy, as on a device.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        activity = Robolectric.buildActivity(JigsawMainActivity.class, delivered).setup().get();
        editView = activity.findViewById(R.id.jigsaw_view);
        // the pictures load on a background thread; the template follows on the main one
        for (int i = 0; i < 500 && !activity.isFinishing() && editView.getLayoutParams().width <= 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // --- the user's side, in cover pixels ---

    /** Draws the screen as the display does, then the collage as saving does. */
    private Bitmap render() {
        // Draws the view into a bitmap the size of its layout first, as the screen would, before
        // asking for the full-size result.
        Bitmap screen = Bitmap.createBitmap(editView.getLayoutParams().width, editView.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        editView.draw(new Canvas(screen));
        return editView.renderResult();
    }

    private float scale() {
        // View pixels per cover pixel: the view's width over the collage's 900.
        return editView.getLayoutParams().width / 900f;
    }

    private MotionEvent event(int action, float[] points) {
        // points holds x, y pairs in cover pixels, so n pairs give n pointers with ids 0 to n - 1.
        int n = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i] * scale();
            coords[i].y = points[2 * i + 1] * scale();
        }
        // Each event is 20 ms after the one before; down time and event time are the same.
        clock += 20;
        return MotionEvent.obtain(clock, clock, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(int action, float... points) {
        editView.dispatchTouchEvent(event(action, points));
    }

    private void tap(float x, float y) {
        // Starts the gesture a second after the last event, so it is well apart from the one
        // before.
        clock += 1000;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float[]... path) {
        clock += 1000;
        // A move is also sent at the first point, and the view is drawn after every move, so
        // drawing happens between moves as on a device.
        touch(MotionEvent.ACTION_DOWN, path[0]);
        for (float[] point : path) {
            touch(MotionEvent.ACTION_MOVE, point);
            render();
        }
        touch(MotionEvent.ACTION_UP, path[path.length - 1]);
    }

    private void pinch(float[]... steps) {
        clock += 1000;
        touch(MotionEvent.ACTION_DOWN, steps[0][0], steps[0][1]);
        // The second pointer goes down as pointer index 1, after the first has gone down alone.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps[0]);
        for (float[] step : steps) {
            touch(MotionEvent.ACTION_MOVE, step);
        }
        float[] last = steps[steps.length - 1];
        // The second pointer lifts first, then the first pointer ends the gesture at its last
        // position.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last);
        touch(MotionEvent.ACTION_UP, last[0], last[1]);
    }

    private static boolean isDark(int color) {
        // Dark means the three channels add up to under 200; for example black is 0, while RED
        // adds up to 224 + 32 + 32 = 288.
        return Color.red(color) + Color.green(color) + Color.blue(color) < 200;
    }

    private static boolean near(int expected, int actual) {
        // Each channel must differ by less than 24; alpha is not compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }
}

