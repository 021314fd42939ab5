package com.lorvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgEditActivityTest {

    @Test
    public void opensThePictureOnTheMainToolbar() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottommenu).getVisibility());
        assertTrue(activity.findViewById(R.id.ic_filtershow_adjust).isShown());
    }

    /** Saved picture of the returned media Uri: its file sits beside the original. */
    private static Bitmap saveAndReturn(ImgEditActivity activity, File original) throws Exception {
        EditorHost.apply(activity);
        EditorHost.waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Uri uri = shadow.getResultIntent().getData();
        String path;
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        assertEquals(original.getParent(), new File(path).getParent());
        assertTrue(new File(path).getName().matches("edit_\\d+\\.jpg"));
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void cropToSquareIsSavedAsANewPictureAndReturned() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_crop);
        EditorHost.clickItem(activity, R.id.crop_bottommenu, 1);
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        assertEquals(saved.getWidth(), saved.getHeight(), 2);
    }

    @Test
    public void rotateRightTurnsTheSavedPicture() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_rotate);
        EditorHost.clickItem(activity, R.id.rotate_bottommenu, 2);
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        assertEquals(240, saved.getWidth());
        assertEquals(480, saved.getHeight());
        // The red left half of the picture is now on top.
        assertTrue(Color.red(saved.getPixel(120, 60)) > 200);
    }

    @Test
    public void undoAndRedoSwitchSaving() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();
        EditorHost.click(activity, R.id.ic_filtershow_edit);
        EditorHost.click(activity, R.id.ic_filtershow_crop);
        EditorHost.clickItem(activity, R.id.crop_bottommenu, 1);
        EditorHost.apply(activity);
        View save = activity.findViewById(R.id.apply_btn);
        assertTrue(save.isEnabled());

        EditorHost.click(activity, R.id.undo_btn);
        assertFalse(save.isEnabled());
        assertTrue(activity.findViewById(R.id.redo_btn).isEnabled());

        EditorHost.click(activity, R.id.redo_btn);
        assertTrue(save.isEnabled());
        assertFalse(activity.findViewById(R.id.redo_btn).isEnabled());
    }

    @Test
    public void stickerIsDrawnIntoTheSavedPicture() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_watermark);
        EditorHost.clickItem(activity, R.id.watermark_scroll_list, 0);
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        // The first sticker is orange, in the middle of the picture.
        int c = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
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
        assertTrue(Color.red(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2)) > 200);
    }

    @Test
    public void typedTextIsDrawnIntoTheSavedPicture() throws Exception {
        File picture = EditorHost.writePicture();
        ImgEditActivity activity = EditorHost.open(picture).get();

        EditorHost.click(activity, R.id.ic_filtershow_textoverlay);
        ViewGroup input = activity.findViewById(R.id.txtinput_root);
        assertEquals(View.VISIBLE, input.getVisibility());
        ((EditText) input.getChildAt(0)).setText("HELLO");
        input.getChildAt(1).performClick();
        EditorHost.apply(activity);
        Bitmap saved = saveAndReturn(activity, picture);

        // The default text colour is white, over a red and blue picture.
        int white = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int c = saved.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) white++;
            }
        }
        assertTrue(white > 50);
    }

    @Test
    public void adjustDragSetsTheValueAndApplies() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        EditorHost.click(activity, R.id.ic_filtershow_adjust);
        EditorHost.clickItem(activity, R.id.id_horizontalScrollView, 0);
        EditorHost.drag(activity, 100, 200, 180, 200);

        assertEquals("+50", ((TextView) activity.findViewById(R.id.tv_adjust)).getText().toString());
        EditorHost.apply(activity);
        assertTrue(activity.findViewById(R.id.bottommenu).isShown());
        assertTrue(activity.findViewById(R.id.apply_btn).isEnabled());
    }

    @Test
    public void filterThumbnailsAreMadeAndAFilterApplies() throws Exception {
        ImgEditActivity activity = EditorHost.open(EditorHost.writePicture()).get();

        EditorHost.click(activity, R.id.ic_filtershow_lvjin);
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_bottommenu)).getChildAt(0);
        EditorHost.waitFor(() -> items.getChildCount() == 16);
        assertEquals(16, items.getChildCount());
        EditorHost.clickItem(activity, R.id.filter_bottommenu, 3);
        EditorHost.apply(activity);

        assertTrue(activity.findViewById(R.id.bottommenu).isShown());
        assertTrue(activity.findViewById(R.id.apply_btn).isEnabled());
    }
}
