/*
 * Robolectric tests that drive the image editor activity through its toolbars, with native
 * graphics so real pixels can be read. Each test writes a picture through EditorHost, opens the
 * editor on it, taps tools and menu items by view id, and applies. It then checks the views, the
 * dialogs, the activity result or the saved picture. Tests that save end in saveAndReturn, which
 * applies once more from the main toolbar and checks the media row returned. It then hands back
 * the decoded file for colour checks.
 */
package com.lorvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.imgedit.widget.BokehSceneCoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgEditActivityTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void opensThePictureOnTheMainToolbar() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottommenu).getVisibility());
        assertTrue(activity.findViewById(R.id.ic_filtershow_adjust).isShown());
        // Apply/Save lies wholly inside a 360 dp screen.
        View apply = activity.findViewById(R.id.apply_btn);
        // getLocationOnScreen fills at[0] with x and at[1] with y; only x matters for the width
        // check.
        int[] at = new int[2];
        apply.getLocationOnScreen(at);
        // Both edges must fall within the decor view: the left at or after 0, the right (left plus
        // width) at or before the view's width.
        assertTrue(at[0] >= 0 && at[0] + apply.getWidth() <= activity.getWindow().getDecorView().getWidth());
    }

    /** Saved picture of the returned media Uri: its file sits beside the original, dated now. */
    private static Bitmap saveAndReturn(ImgEditActivity activity, File original) throws Exception {
        // Callers have already applied their tool once, so this apply acts from the main toolbar
        // and starts the save.
        EditorHost.apply(activity);
        // Saving ends with the activity finishing, so the result code and Intent are read only
        // after that.
        EditorHost.waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result Intent carries the saved picture's media store Uri as its data.
        Uri uri = shadow.getResultIntent().getData();
        String path;
        // Column 0 is the file path, 1 the time added and 2 the time modified, read back in that
        // order below.
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED}, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
            // The media store keeps these two in seconds.
            long now = System.currentTimeMillis() / 1000;
            // These are longs, so the double overload with a tolerance is used: each time must lie
            // within 5 seconds of now, which allows for the test's own run time.
            assertEquals(now, c.getLong(1), 5);
            assertEquals(now, c.getLong(2), 5);
        }
        // The saved file must be in the same folder as the original, not in a separate edits
        // folder.
        assertEquals(original.getParent(), new File(path).getParent());
        // Only names of the form edit_ followed by digits and .jpg pass, for example edit_123.jpg;
        // edit_.jpg or edit_1.png fail.
        assertTrue(new File(path).getName().matches("edit_\\d+\\.jpg"));
        // decodeFile gives null for a file it cannot read, so a broken save shows up as a failure
        // in the caller.
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void cropToSquareIsSavedAsANewPictureAndReturned() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_crop);
        // Item 1 of the crop menu is the square crop this test expects.
        EditorHost.clickItem(activity, R.id.crop_bottommenu, 1);
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        // Width and height may differ by up to 2 pixels, to allow for rounding in the crop.
        assertEquals(saved.getWidth(), saved.getHeight(), 2);
    }

    @Test
    public void rotateRightTurnsTheSavedPicture() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_rotate);
        // Item 2 of the rotate menu is the right turn.
        EditorHost.clickItem(activity, R.id.rotate_bottommenu, 2);
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        // A quarter turn swaps the sides, so a 480 x 240 picture is saved 240 wide and 480 tall.
        assertEquals(240, saved.getWidth());
        assertEquals(480, saved.getHeight());
        // The red left half of the picture is now on top.
        assertTrue(Color.red(saved.getPixel(120, 60)) > 200);
    }

    @Test
    public void savingOnAMemoryCardAsksForTheCardFirst() throws Exception {
        File picture = EditorHost.writePicture();
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Registers a mounted, removable, non-primary volume whose root is the picture's own
        // folder, so the editor sees the picture as stored on a card.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", picture.getParentFile(), "Card",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_rotate);
        EditorHost.clickItem(activity, R.id.rotate_bottommenu, 2);
        // The first apply confirms the rotation; the second is the save, which here starts another
        // activity for a result instead of writing the file.
        EditorHost.apply(activity);
        EditorHost.apply(activity);

        // The editor waits for that result rather than finishing, so isFinishing stays false.
        assertEquals(4010, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noProgressDialogStaysAfterApply() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();
        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_rotate);
        EditorHost.clickItem(activity, R.id.rotate_bottommenu, 1);
        EditorHost.apply(activity);
        // Advances the main looper's clock by 600 ms so that delayed work posted after the apply,
        // such as closing the progress dialog, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second tool is applied straight after, to show the dialog is closed again and the main
        // toolbar comes back.
        EditorHost.click(activity, R.id.ic_filtershow_frame);
        EditorHost.clickItem(activity, R.id.frame_bottommenu, 0);
        EditorHost.apply(activity);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.bottommenu).isShown());
    }

    @Test
    public void undoAndRedoSwitchSaving() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();
        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_crop);
        EditorHost.clickItem(activity, R.id.crop_bottommenu, 1);
        EditorHost.apply(activity);
        View save = activity.findViewById(R.id.apply_btn);
        // A confirmed crop makes the picture differ from the original, so saving is enabled.
        assertTrue(save.isEnabled());

        // Undoing the only edit brings the picture back to its original, which turns saving off
        // and makes redo available.
        EditorHost.click(activity, R.id.undo_btn);
        assertFalse(save.isEnabled());
        assertTrue(activity.findViewById(R.id.redo_btn).isEnabled());

        // Redo puts the crop back, re-enabling save and leaving nothing more to redo.
        EditorHost.click(activity, R.id.redo_btn);
        assertTrue(save.isEnabled());
        assertFalse(activity.findViewById(R.id.redo_btn).isEnabled());
    }

    @Test
    public void stickerIsDrawnIntoTheSavedPicture() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_watermark);
        // Item 0 of the sticker list is the orange sticker checked below.
        EditorHost.clickItem(activity, R.id.watermark_scroll_list, 0);
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        // The first sticker is orange, in the middle of the picture.
        int c = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The channel ranges take an orange of about R over 200, G 100 to 180, B under 80, so
        // small colour shifts from JPEG compression still pass.
        assertTrue(Color.red(c) > 200 && Color.green(c) > 100 && Color.green(c) < 180 && Color.blue(c) < 80);
    }

    @Test
    public void frameBordersTheSavedPicture() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_frame);
        EditorHost.clickItem(activity, R.id.frame_bottommenu, 0);
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        // Template 1 is a white border around the photo.
        assertEquals(Color.WHITE, saved.getPixel(3, 3) | 0x0F0F0F);
        // A quarter of the width in, at mid height, is inside the border and in the red left half,
        // so the photo is still there beneath the frame.
        assertTrue(Color.red(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2)) > 200);
    }

    @Test
    public void typedTextIsDrawnIntoTheSavedPicture() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_textoverlay);
        // Child 0 of the text input panel is the text field and child 1 the control that confirms
        // the text.
        ViewGroup input = activity.findViewById(R.id.txtinput_root);
        assertEquals(View.VISIBLE, input.getVisibility());
        ((EditText) input.getChildAt(0)).setText("HELLO");
        input.getChildAt(1).performClick();
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        // The default text colour is white, over a red and blue picture.
        int white = 0;
        // Counts near-white pixels over the whole saved picture; a red and blue picture has none
        // of its own, so more than 50 means the text was drawn.
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int c = saved.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) white++;
            }
        }
        assertTrue(white > 50);
    }

    @Test
    public void addTextOpensTheInputForANewText() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();
        EditorHost.click(activity, R.id.ic_filtershow_textoverlay);
        ViewGroup input = activity.findViewById(R.id.txtinput_root);
        ((EditText) input.getChildAt(0)).setText("HELLO");
        input.getChildAt(1).performClick();
        // Confirming the text hides the input panel completely.
        assertEquals(View.GONE, input.getVisibility());

        // Adding a new text opens the same panel again with an empty field, not the previous text.
        EditorHost.click(activity, R.id.overlay_addnew);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("", ((EditText) input.getChildAt(0)).getText().toString());
    }

    @Test
    public void adjustDragSetsTheValueAndApplies() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        EditorHost.click(activity, R.id.ic_filtershow_adjust);
        // Item 0 of the adjust strip is the value that the drag below sets.
        EditorHost.clickItem(activity, R.id.id_horizontalScrollView, 0);
        // An 80-pixel drag to the right, at the same height, is read as +50 in the value label.
        EditorHost.drag(activity, 100, 200, 180, 200);

        assertEquals("+50", ((TextView) activity.findViewById(R.id.tv_adjust)).getText().toString());
        // Applying returns to the main toolbar with the adjusted picture counting as an edit, so
        // save is enabled.
        EditorHost.apply(activity);
        assertTrue(activity.findViewById(R.id.bottommenu).isShown());
        assertTrue(activity.findViewById(R.id.apply_btn).isEnabled());
    }

    @Test
    public void filterThumbnailsAreMadeAndAFilterApplies() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        EditorHost.click(activity, R.id.ic_filtershow_lvjin);
        // The thumbnails are the children of the first child of the filter menu.
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_bottommenu)).getChildAt(0);
        // Thumbnails are made in the background and added one by one, so the test waits for all
        // 16.
        EditorHost.waitFor(() -> items.getChildCount() == 16);
        assertEquals(16, items.getChildCount());
        // Item 3 is picked by its position in that same row of thumbnails.
        EditorHost.clickItem(activity, R.id.filter_bottommenu, 3);
        EditorHost.apply(activity);

        assertTrue(activity.findViewById(R.id.bottommenu).isShown());
        assertTrue(activity.findViewById(R.id.apply_btn).isEnabled());
    }

    @Test
    public void bokehFocusFollowsTheTouchAndApplies() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        EditorHost.click(activity, R.id.ic_filtershow_bokeh_scene);
        EditorHost.drag(activity, 100, 150, 120, 160);
        // Searches the surface view's tree for the cover view that marks the focus.
        BokehSceneCoverView cover = EditorHost.find(activity.findViewById(R.id.surfaceview), BokehSceneCoverView.class);
        assertTrue(cover.isShown());
        // The picture is shown at (0, 120)-(320, 280) of the 320 x 400 surface.
        assertEquals("120,40", cover.getBokehCenter());
        EditorHost.apply(activity);

        assertTrue(activity.findViewById(R.id.apply_btn).isEnabled());
    }

    @Test
    public void beautyPreviewIsShownAndApplied() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        EditorHost.click(activity, R.id.ic_filtershow_beauty);
        ImageView preview = activity.findViewById(R.id.imgView);
        // The beauty preview is produced in the background, so the test waits until the image view
        // has a drawable.
        EditorHost.waitFor(() -> preview.getDrawable() != null);
        assertTrue(preview.isShown());
        EditorHost.apply(activity);
        // Applying also finishes in the background, so the test waits for the main toolbar to come
        // back.
        EditorHost.waitFor(() -> activity.findViewById(R.id.bottommenu).isShown());

        assertTrue(activity.findViewById(R.id.apply_btn).isEnabled());
    }

    @Test
    public void spotlightRunsUntilBack() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        // While the animation plays, the tools wait.
        EditorHost.click(activity, R.id.tiliang_btn);
        // A tool tapped while the animation runs does not open its menu.
        EditorHost.click(activity, R.id.ic_filtershow_edit);
        assertFalse(activity.findViewById(R.id.edit_bottommenu).isShown());
        // Back stops the animation but does not close the editor.
        EditorHost.click(activity, R.id.back_btn);

        assertFalse(activity.isFinishing());
        // The animation thread reports its end from its own thread, after Back has returned.
        EditorHost.waitFor(() -> {
            // The tool is tapped again on each try, because a tap made before the end is reported
            // is ignored.
            EditorHost.click(activity, R.id.ic_filtershow_edit);
            return activity.findViewById(R.id.edit_bottommenu).isShown();
        });
        assertTrue(activity.findViewById(R.id.edit_bottommenu).isShown());
    }

    @Test
    public void backAfterAnEditAsksAndDiscards() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();
        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_rotate);
        EditorHost.clickItem(activity, R.id.rotate_bottommenu, 1);
        EditorHost.apply(activity);

        // With an applied edit, Back asks before leaving instead of finishing at once.
        activity.onBackPressed();
        EditorHost.idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The negative button discards the edit: the editor finishes and reports RESULT_CANCELED.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EditorHost.idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void backAfterApplyingAtThePromptStillLeaves() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();
        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_rotate);
        EditorHost.clickItem(activity, R.id.rotate_bottommenu, 1);
        // Back is pressed with the rotation still open and not yet applied, so the first prompt
        // offers to apply it.
        activity.onBackPressed();
        EditorHost.idle();
        AlertDialog apply = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.editor_apply_message), ((TextView) apply.findViewById(android.R.id.message)).getText().toString());
        // Applying at the prompt keeps the editor open. The 600 ms idle lets the apply finish
        // before the next Back, which then asks about saving.
        apply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        activity.onBackPressed();
        EditorHost.idle();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.editor_save_message), ((TextView) save.findViewById(android.R.id.message)).getText().toString());
        // Declining the save still leaves the editor.
        save.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EditorHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adjustGuideShowsOnceUntilConfirmed() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        EditorHost.click(activity, R.id.ic_filtershow_adjust);
        TextView tips = activity.findViewById(R.id.textview_tips);
        // The first time the adjust tool opens, a guide shows its tip.
        assertEquals(activity.getString(R.string.guide_tips_adjust), tips.getText().toString());
        // Confirming removes the guide from the view tree, so its tip view is no longer found.
        EditorHost.click(activity, R.id.textview_confirm);
        assertEquals(null, activity.findViewById(R.id.textview_tips));

        EditorHost.click(activity, R.id.back_btn);
        // Reopening the tool after Back does not bring the guide back.
        EditorHost.click(activity, R.id.ic_filtershow_adjust);
        assertEquals(null, activity.findViewById(R.id.textview_tips));
    }

    @Test
    public void closesWhenThePictureIsGoneAfterAnEject() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        // Removing the picture's media row first means that, when the editor reacts to the eject,
        // it no longer finds the picture.
        activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[] {picture.getAbsolutePath()});
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(picture.getParentFile())));
        // Runs the main looper so the broadcast is delivered and handled.
        EditorHost.idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesOnMultiWindowChange() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        // Entering multi-window mode closes the editor.
        activity.onMultiWindowModeChanged(true);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdingCompareShowsTheOriginalWhilePressed() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();
        EditorHost.click(activity, R.id.ic_filtershow_adjust);
        // The guide is confirmed first so that it is out of the way of the strip and the compare
        // button.
        EditorHost.click(activity, R.id.textview_confirm);
        EditorHost.clickItem(activity, R.id.id_horizontalScrollView, 0);
        // The drag makes an edit, so there is an original to compare against.
        EditorHost.drag(activity, 100, 200, 180, 200);
        ImageView compare = activity.findViewById(R.id.diff_btn);

        long t = SystemClock.uptimeMillis();
        // (5, 5) is inside the button. Pressing swaps its icon to the focus drawable and releasing
        // swaps it back; the icons are told apart by their resource ids.
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.ic_diff_focus, shadowOf(compare.getDrawable()).getCreatedFromResId());
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(R.drawable.ic_diff, shadowOf(compare.getDrawable()).getCreatedFromResId());
    }
}
