package com.transsion.movieplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.movieplayer.MovieActivity;
import com.transsion.movieplayer.R;
import com.transsion.movieplayer.basic.PlaybackRecord;
import com.transsion.movieplayer.basic.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The player's dialogs, shown over the player as it would show them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDialogsTest {
    private final List<String> calls = new ArrayList<>();

    private MovieActivity player() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/video/media/7"));
        return Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
    }

    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void detailsListTheVideoRowByRowAndTellOpenAndClose() {
        MovieActivity player = player();
        VideoInfo info = new VideoInfo("clip", "video/mp4", 0L, "", 2048L, 65_000L, 0, 0,
                "/sdcard/DCIM/clip.mp4");
        DetailDialogFragment.newInstance().setVideoInfo(info).setListener(new DetailDialogFragment.DetailListener() {
            @Override
            public void onOpen() {
                calls.add("open");
            }

            @Override
            public void onClose() {
                calls.add("close");
            }
        }).showSafely(player.getSupportFragmentManager());
        AlertDialog dialog = shown();
        RecyclerView rows = dialog.findViewById(R.id.rv_details);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 3000);

        assertEquals(8, rows.getChildCount());
        assertEquals("Title: clip", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Resolution: Unknown", ((TextView) rows.getChildAt(3)).getText().toString());
        assertEquals("Duration: 01:05", ((TextView) rows.getChildAt(5)).getText().toString());
        assertEquals("Location: Unknown", ((TextView) rows.getChildAt(6)).getText().toString());
        assertEquals("Path: /sdcard/DCIM/clip.mp4", ((TextView) rows.getChildAt(7)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("open", "close"), calls);
    }

    private AlertDialog showResumePrompt(MovieActivity player) {
        VideoResumeDialog.newInstance().setProgressInfo(new PlaybackRecord.ProgressInfo(3_723_000L))
                .setListener(new VideoResumeDialog.ResumeListener() {
                    @Override
                    public void onResume() {
                        calls.add("resume");
                    }

                    @Override
                    public void onRestart() {
                        calls.add("restart");
                    }

                    @Override
                    public void onCanceled() {
                        calls.add("canceled");
                    }

                    @Override
                    public void onBackPressed() {
                        calls.add("back");
                    }
                }).showSafely(player.getSupportFragmentManager());
        return shown();
    }

    @Test
    public void resumePromptOffersTheSavedPositionAndBackCancels() {
        MovieActivity player = player();
        AlertDialog dialog = showResumePrompt(player);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Resume from 1:02:03?", message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("resume"), calls);

        dialog = showResumePrompt(player);
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("resume", "back", "canceled"), calls);
    }
}
