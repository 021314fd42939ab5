/*
 * Robolectric tests start MovieActivity the way a viewer does on a video. A plain host Activity
 * calls MovieActivity.Builder, and the intent it started is read back from the host's shadow to
 * build and set up the player. Each test then acts through the shadow VideoView's listeners, the
 * details button or dialogs, and idles the main looper before reading
 * ShadowDialog.getLatestDialog. The details test writes files and their retriever metadata before
 * filling the store, so the rows exist when the player queries them.
 */
package com.transsion.movieplayer;

import static com.transsion.aigallery.activities.GalleryHost.cameraDir;
import static com.transsion.aigallery.activities.GalleryHost.fillStore;
import static com.transsion.aigallery.activities.GalleryHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The player, started as the photo viewer starts it on a video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MovieActivityTest {
    /**
     * Used by the error and resume tests, neither of which writes a matching file to the store.
     */
    private final Uri video = Uri.parse("content://media/external/video/media/7");

    private ActivityController<MovieActivity> startFromViewer(Uri video) {
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder only starts an intent on the host, and getNextStartedActivity captures it,
        // so the player gets exactly the extras the builder sets.
        new MovieActivity.Builder(viewer).setData(video, "video/mp4").start();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        return Robolectric.buildActivity(MovieActivity.class, intent).setup();
    }

    private static ShadowVideoView videoOf(MovieActivity player) {
        return shadowOf((VideoView) player.findViewById(R.id.video_view));
    }

    @Test
    public void aVideoThatCannotPlayShowsTheErrorWhoseButtonClosesThePlayer() {
        MovieActivity player = startFromViewer(video).get();
        // The listener is fired directly with a null player, since the shadow plays no media,
        // using MEDIA_ERROR_UNKNOWN with extra 0.
        videoOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Runs work the player posted from its error handler, so the dialog exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /** A video file of the given size whose retriever reports the given duration and, if any, frame size. */
    private static File writeVideo(String name, int bytes, String duration, String width, String height) throws Exception {
        File file = new File(cameraDir(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are all zeros; only their count matters, since the provider's scan stores
            // file.length() as the size shown in details.
            out.write(new byte[bytes]);
        }
        // Metadata is keyed by the file's path, the string the provider's readVideo passes to
        // setDataSource, so the scan picks up these values.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        // With no width registered, readVideo stores 0 and no resolution, which the details show
        // as Unknown.
        if (width != null) {
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        }
        return file;
    }

    private List<String> detailsOf(Uri video) {
        // Each call starts a fresh player, and only the latest dialog is read, so calls must run
        // one after another.
        startFromViewer(video).get().findViewById(R.id.btn_details).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return texts(ShadowDialog.getLatestDialog().findViewById(R.id.rv_details));
    }

    @Test
    public void detailsListEachVideosRowAndUnknownForAMissingResolution() throws Exception {
        // 12000 ms is expected to show as 00:12 and 3000 ms as 00:03 further down.
        File clip = writeVideo("clip.mp4", 3000, "12000", "640", "360");
        File other = writeVideo("other.mp4", 70000, "3000", null, null);
        // The scan runs after both files exist; a file written later would get no row.
        fillStore(Environment.getExternalStorageDirectory());
        Context app = RuntimeEnvironment.getApplication();
        // scanned in name order: clip is row 1, other row 2
        assertTrue(detailsOf(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)).containsAll(Arrays.asList(
                "Title: clip", "Type: video/mp4", "Resolution: 640x360", "Size: " + Formatter.formatFileSize(app, 3000),
                "Duration: 00:12", "Location: Unknown", "Path: " + clip)));
        assertTrue(detailsOf(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2)).containsAll(Arrays.asList(
                "Title: other", "Resolution: Unknown", "Size: " + Formatter.formatFileSize(app, 70000),
                "Duration: 00:03", "Path: " + other)));
    }

    @Test
    public void aVideoLeftPartWayAsksToResumeAndResumesThere() {
        ActivityController<MovieActivity> first = startFromViewer(video);
        ((VideoView) first.get().findViewById(R.id.video_view)).seekTo(5000);
        // Tearing the first player down is where the 5000 ms position must be kept for this Uri,
        // so a second player on the same Uri can find it.
        first.pause().stop().destroy();
        VideoView again = startFromViewer(video).get().findViewById(R.id.video_view);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // 5000 ms is expected to format as 00:05 in the prompt.
        assertEquals("Resume from 00:05?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Playback waits for the answer to the prompt.
        assertFalse(again.isPlaying());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, again.getCurrentPosition());
        assertTrue(again.isPlaying());
    }
}
