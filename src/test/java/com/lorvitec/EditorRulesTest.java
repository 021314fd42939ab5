/*
 * Tests three limits of the picture editor. XOverlayEditView keeps a text widget's text when the
 * new text is blank or holds an emoji. It allows twenty overlays and refuses the twenty-first.
 * ImgEditActivity finishes at once on a picture with an aspect ratio over 50:1.
 */
package com.lorvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.common.XTextInput;
import com.transsion.overlayedit.TextWidget;
import com.transsion.overlayedit.XOverlayEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The PNG and JPEG work below needs native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {

    /**
     * Hosts the overlay view in a plain activity, with a 320x400 view over a 480x600 bitmap and a
     * fresh text input.
     */
    private static XOverlayEditView overlay() {
        Context context = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        XOverlayEditView view = new XOverlayEditView(context);
        XTextInput input = new XTextInput(context, null);
        view.setup(input, 320, 400, Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888));
        return view;
    }

    @Test
    public void emptyAndEmojiTextsAreRefused() {
        XOverlayEditView view = overlay();
        view.addTextWidget();
        TextWidget text = (TextWidget) view.getFocusedWgt();
        // The first confirmed text is kept.
        view.onTextConfirmed("Hi");

        // Whitespace only is refused.
        view.onTextConfirmed("   ");
        // Text holding a surrogate pair, here an emoji, is refused.
        view.onTextConfirmed("Hi \uD83D\uDE00");

        // Both refused texts left the widget's text unchanged.
        assertEquals("Hi", text.getText());
    }

    @Test
    public void atMostTwentyOverlaysAreAdded() {
        XOverlayEditView view = overlay();
        for (int i = 0; i < 20; i++) {
            // Each of the twenty icon additions succeeds.
            assertTrue(view.addIconWidget(R.drawable.watermark_preview_logo10));
        }

        // The twenty-first overlay is refused even though it is a text widget; the count stays
        // twenty.
        assertFalse(view.addTextWidget());
        assertEquals(20, view.getWgtCount());
    }

    @Test
    public void aPictureOverFiftyToOneIsNotOpened() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        dir.mkdirs();
        File file = new File(dir, "strip.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 510 x 10 is 51:1, just past the 50:1 limit.
            Bitmap.createBitmap(510, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class,
                android.provider.MediaStore.AUTHORITY).scan(dir);

        // EditorHost.open grants storage access and starts the editor on the stored picture.
        ImgEditActivity activity = EditorHost.open(file).get();

        // The editor closes itself instead of opening the strip.
        assertTrue(activity.isFinishing());
    }
}
