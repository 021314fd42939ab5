package com.jalrelor.cleaner.repo.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalrelor.cleaner.data.model.PictureItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Deleting chosen pictures of a set: their files go, and the set keeps only the others. */
@RunWith(RobolectricTestRunner.class)
public class CleanerManagerTest {

    @Test
    public void deletingPicturesRemovesTheirFilesAndSetEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dark = new File(context.getCacheDir(), "dark.jpg");
        File kept = new File(context.getCacheDir(), "kept.jpg");
        assertTrue(dark.createNewFile() && kept.createNewFile());
        PictureItem darkItem = new PictureItem(1, "dark.jpg", dark.getPath(), "content://media/external/images/media/1", 10, 0);
        PictureItem keptItem = new PictureItem(2, "kept.jpg", kept.getPath(), "content://media/external/images/media/2", 20, 0);
        CleanerManager manager = new CleanerManager(new LocalMediaHelper(context));
        manager.addToSimpleSet(new ArrayList<>(Arrays.asList(darkItem, keptItem)));

        assertEquals(Collections.singletonList(darkItem), manager.deleteItems(Collections.singletonList(darkItem)).getItems());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dark.exists());
        assertTrue(kept.exists());
        assertEquals(Collections.singletonList(keptItem), manager.getSimpleSetLive().getValue().getItems());
    }
}
