package com.lorvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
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
        EditorHost.click(activity, R.id.apply_btn);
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
        EditorHost.click(activity, R.id.apply_btn);
        Bitmap saved = saveAndReturn(activity, picture);

        assertEquals(saved.getWidth(), saved.getHeight(), 2);
    }
}
