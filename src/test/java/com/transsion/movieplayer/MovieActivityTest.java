package com.transsion.movieplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The player, started as the photo viewer starts it on a video. */
@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    private final Uri video = Uri.parse("content://media/external/video/media/7");

    private MovieActivity startFromViewer() {
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        new MovieActivity.Builder(viewer).setData(video, "video/mp4").start();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        return Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
    }

    private static ShadowVideoView videoOf(MovieActivity player) {
        return shadowOf((VideoView) player.findViewById(R.id.video_view));
    }

    @Test
    public void aVideoThatCannotPlayShowsTheErrorWhoseButtonClosesThePlayer() {
        MovieActivity player = startFromViewer();
        videoOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }
}
