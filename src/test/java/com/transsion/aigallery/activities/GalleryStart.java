/*
 * Runs the gallery once under Robolectric from its launcher intent and saves a PNG of what it
 * draws. It fills the camera folder from a copied folder or with five generated JPEGs spread over
 * time, two of them GPS-tagged, then scans all of external storage into the media store. After
 * launching, it grants storage, clicks the latest dialog's positive button if there is one and can
 * switch to the albums tab. It then idles and redraws for three seconds so loads and scrolls
 * finish, and finally writes the PNG and prints the visible texts.
 */
package com.transsion.aigallery.activities;

import static com.transsion.aigallery.activities.GalleryHost.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;


import com.google.android.material.tabs.TabLayout;
import com.transsion.aigallery.R;
import com.transsion.aigallery.location.ShadowPlaceGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The start: runs the gallery in Robolectric from its launcher and saves a PNG of the screen.
 *   mvn -B -q test -Dtest=GalleryStart [-Dgallery.pictures=FOLDER] [-Dgallery.tab=albums] [-Dgallery.png=FILE]
 * FOLDER's pictures and videos become the camera's (the Pictures tab); without it a few are written.
 * Not part of the normal test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaceGeocoder.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryStart {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("gallery.pictures");
        // An empty property is treated like an absent one, so the generated pictures are used.
        if (folder != null && !folder.isEmpty()) {
            // COPY_ATTRIBUTES keeps each file's modification time, so the copied pictures keep
            // their own dates.
            copyTree(new File(folder).toPath(), cameraDir().toPath());
        } else {
            // A day is 86,400,000 ms; the offsets below place pictures now, an hour ago, two days
            // ago and 380 days ago, which always falls in an earlier year.
            long now = System.currentTimeMillis(), day = 86400000L;
            writePicture(cameraDir(), "paris.jpg", Color.rgb(200, 60, 60), now, new double[]{48.8584, 2.2945});
            writePicture(cameraDir(), "lagos.jpg", Color.rgb(60, 160, 90), now - 3600000L, new double[]{6.45, 3.39});
            writePicture(cameraDir(), "earlier.jpg", Color.rgb(60, 90, 200), now - 2 * day, null);
            writePicture(cameraDir(), "last_year.jpg", Color.rgb(230, 180, 40), now - 380 * day, null);
            // This picture sits outside the camera folder, so it forms an album of its own instead
            // of joining the Pictures tab.
            writePicture(new File(Environment.getExternalStorageDirectory(), "Pictures/Holiday"), "beach.jpg",
                    Color.rgb(40, 170, 220), now - 30 * day, null);
        }
        // The whole external storage is scanned, not just the camera folder, so the Holiday
        // picture is included too.
        System.out.println("media store: " + fillStore(Environment.getExternalStorageDirectory()) + " files");

        GalleryActivity activity = launch().get();
        // Grants every permission in the activity's last request and idles, so the gallery goes on
        // as if the user had allowed it.
        answerStorage(activity, true, false);
        View accept = latestDialog() == null ? null : latestDialog().findViewById(R.id.btn_dialog_positive);
        if (accept != null) accept.performClick();
        // Tab index 1 is selected only when the property is exactly "albums".
        if ("albums".equals(System.getProperty("gallery.tab"))) {
            ((TabLayout) activity.findViewById(R.id.tl_Group)).getTabAt(1).select();
        }
        // let the albums load, the places resolve and Glide set the thumbnails
        long end = System.currentTimeMillis() + 3000;
        // The condition stays false for 3 s, so this idles and redraws for that long, well within
        // idleUntil's 10 s limit.
        idleUntil(() -> System.currentTimeMillis() > end);

        Bitmap bitmap = drawScreen();
        // The default path is relative to the working directory; it is made absolute so the
        // printed path is usable.
        File png = new File(System.getProperty("gallery.png", "target/gallery.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        // U+200E and U+200F direction marks are stripped so the printed texts read plainly.
        for (String text : texts(activity.getWindow().getDecorView())) System.out.println("  " + text.replaceAll("[\u200e\u200f]", ""));
    }

    /**
     * Files.walk visits a directory before its contents, so each target directory exists before
     * its files are copied; the root itself maps to the target root, and files already there are
     * replaced.
     */
    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
