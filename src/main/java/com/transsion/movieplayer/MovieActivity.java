package com.transsion.movieplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.transsion.movieplayer.ui.ErrorDialogFragment;

/**
 * Plays the video given as the data Uri of its starting intent, full screen with the platform's
 * playback controls. A video that cannot be played shows the error dialog, whose button closes
 * the player.
 */
public class MovieActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        VideoView videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnErrorListener((player, what, extra) -> showError());
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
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
