package com.transsion.movieplayer.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.transsion.movieplayer.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Texts of the player's dialogs: dates, sizes, durations and places.
 */
public class FormatUtils {

    /** A date given in milliseconds, with its time of day. */
    public static String formatDate(long millis) {
        return DateFormat.getDateTimeInstance().format(new Date(millis));
    }

    public static String formatFileSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /** A duration given in milliseconds, as MM:SS or H:MM:SS. */
    public static String formatDuration(Context context, long millis) {
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    /** Exactly (0, 0) is no location and shows as unknown. */
    public static String formatLocation(Context context, double longitude, double latitude) {
        if (longitude == 0 && latitude == 0) {
            return context.getString(R.string.str_unknown);
        }
        return latitude + " , " + longitude;
    }
}
