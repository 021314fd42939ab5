package com.transsion.movieplayer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.VideoColumns;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.transsion.movieplayer.basic.PlaybackRecord;
import com.transsion.movieplayer.basic.VideoInfo;
import com.transsion.movieplayer.ui.DetailDialogFragment;
import com.transsion.movieplayer.ui.ErrorDialogFragment;
import com.transsion.movieplayer.ui.VideoResumeDialog;

/**
 * Plays the video given as the data Uri of its starting intent, full screen with the platform's
 * playback controls. A video that cannot be played shows the error dialog, whose button closes
 * the player. The Details button lists the video's media-store row. A video left part-way is
 * started with the resume prompt.
 */
public class MovieActivity extends AppCompatActivity {
    private static final String[] DETAIL_COLUMNS = {VideoColumns.TITLE, VideoColumns.MIME_TYPE,
            VideoColumns.DATE_TAKEN, VideoColumns.RESOLUTION, VideoColumns.SIZE, VideoColumns.DURATION,
            VideoColumns.LONGITUDE, VideoColumns.LATITUDE, VideoColumns.DATA};

    private Uri video;
    private VideoView videoView;
    private PlaybackRecord record;
    /** The saved position that the resume prompt offers, while it waits for an answer. */
    private PlaybackRecord.ProgressInfo asked;
    private boolean completed;

    private final VideoResumeDialog.ResumeListener resumeListener = new VideoResumeDialog.ResumeListener() {
        @Override
        public void onResume() {
            videoView.seekTo((int) asked.position);
            play();
        }

        @Override
        public void onRestart() {
            play();
        }

        @Override
        public void onCanceled() {
            // no answer: the saved position stays for the next start
        }

        @Override
        public void onBackPressed() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        video = getIntent().getData();
        videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnErrorListener((player, what, extra) -> showError());
        videoView.setOnCompletionListener(player -> completed = true);
        videoView.setVideoURI(video);
        findViewById(R.id.btn_details).setOnClickListener(view -> showDetails());
        record = new PlaybackRecord(this);
        asked = record.getProgress(video);
        FragmentManager manager = getSupportFragmentManager();
        VideoResumeDialog prompt = (VideoResumeDialog) VideoResumeDialog.findDialog(manager);
        if (asked == null) {
            videoView.start();
        } else if (prompt != null) {
            // restored with the recreated player, without its position and listener
            prompt.setProgressInfo(asked).setListener(resumeListener);
        } else {
            VideoResumeDialog.newInstance().setProgressInfo(asked).setListener(resumeListener).showSafely(manager);
        }
    }

    private void play() {
        asked = null;
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (asked == null) {
            record.setProgress(video, completed ? 0 : videoView.getCurrentPosition());
        }
    }

    private void showDetails() {
        try (Cursor row = getContentResolver().query(video, DETAIL_COLUMNS, null, null, null)) {
            if (row != null && row.moveToFirst()) {
                VideoInfo info = new VideoInfo(row.getString(0), row.getString(1), row.getLong(2),
                        row.isNull(3) ? "" : row.getString(3), row.getLong(4), row.getLong(5),
                        row.getDouble(6), row.getDouble(7), row.getString(8));
                DetailDialogFragment.newInstance().setVideoInfo(info).showSafely(getSupportFragmentManager());
            }
        }
    }

    private boolean showError() {
        FragmentManager manager = getSupportFragmentManager();
        if (ErrorDialogFragment.findDialog(manager) == null) {
            ErrorDialogFragment.newInstance().setMessage(R.string.str_video_error).showSafely(manager);
        }
        return true;
    }

    /**
     * Starts the player on one video, as the gallery's viewer does.
     */
    public static class Builder {
        private final Activity activity;
        private final Intent intent;

        public Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(Intent.ACTION_VIEW).setClass(activity, MovieActivity.class);
        }

        public Builder setData(Uri uri, String mimeType) {
            intent.setDataAndType(uri, mimeType);
            return this;
        }

        public void start() {
            activity.startActivity(intent);
        }
    }
}
