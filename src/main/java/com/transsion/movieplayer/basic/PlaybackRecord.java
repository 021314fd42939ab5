package com.transsion.movieplayer.basic;

/**
 * Saved playback of a video, from which the resume prompt offers to go on.
 */
public class PlaybackRecord {

    public static class ProgressInfo {
        /** The saved position, in milliseconds. */
        public final long position;

        public ProgressInfo(long position) {
            this.position = position;
        }
    }
}
