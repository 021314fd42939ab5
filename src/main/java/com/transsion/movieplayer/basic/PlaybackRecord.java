package com.transsion.movieplayer.basic;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Saved playback of a video, from which the resume prompt offers to go on: the position where the
 * user left each video part-way, keyed by the video's Uri, in the app's own preferences.
 */
public class PlaybackRecord {
    private final SharedPreferences preferences;

    public PlaybackRecord(Context context) {
        preferences = context.getSharedPreferences("playback_record", Context.MODE_PRIVATE);
    }

    /** The position where the video was left part-way, or null when there is none. */
    public ProgressInfo getProgress(Uri video) {
        long position = preferences.getLong(video.toString(), 0);
        return position > 0 ? new ProgressInfo(position) : null;
    }

    /** Keeps the position where the video was left; 0 (never started, or watched to its end) drops it. */
    public void setProgress(Uri video, long position) {
        SharedPreferences.Editor editor = preferences.edit();
        (position > 0 ? editor.putLong(video.toString(), position) : editor.remove(video.toString())).apply();
    }

    public static class ProgressInfo {
        /** The saved position, in milliseconds. */
        public final long position;

        public ProgressInfo(long position) {
            this.position = position;
        }
    }
}
