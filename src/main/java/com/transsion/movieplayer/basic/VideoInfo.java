package com.transsion.movieplayer.basic;

/**
 * The details of one video that the detail dialog lists. Date is in milliseconds since the epoch,
 * size in bytes, duration in milliseconds; an empty resolution or path means unknown.
 */
public class VideoInfo {
    private final String title;
    private final String format;
    private final long date;
    private final String resolution;
    private final long size;
    private final long duration;
    private final double longitude;
    private final double latitude;
    private final String path;

    public VideoInfo(String title, String format, long date, String resolution, long size,
                     long duration, double longitude, double latitude, String path) {
        this.title = title;
        this.format = format;
        this.date = date;
        this.resolution = resolution;
        this.size = size;
        this.duration = duration;
        this.longitude = longitude;
        this.latitude = latitude;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getFormat() {
        return format;
    }

    public long getDate() {
        return date;
    }

    public String getResolution() {
        return resolution;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getPath() {
        return path;
    }
}
