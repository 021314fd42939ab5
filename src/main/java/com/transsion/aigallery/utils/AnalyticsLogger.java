/*
 * Sends app usage events to two analytics back ends, Firebase Analytics and Flurry, and each is
 * gated by its own AppConfig switch that is checked on every call. Each public log method builds
 * the same event name and keys twice: once as a Bundle for Firebase and once as a String map for
 * Flurry. It passes them to the private logFirebaseEvent and logFlurryEvent, which also echo them
 * to logcat. Flurry is set up by initFlurry, and its sessions are bracketed by the start and end
 * calls. Firebase needs no setup here because FirebaseHolder creates its instance on first use.
 */
package com.transsion.aigallery.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsLogger {
    /**
     * Configures the Flurry agent with logging and uncaught-exception capture turned on, and a
     * 60000 ms session continuation window; the builder's listener only calls doNothing.
     */
    public static void initFlurry(Context context){
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withLogLevel( 2)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(60000L)
                .withListener(() -> {
                    doNothing();
                })
                .build(context, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Balanced by endFlurrySession with the same context.
     */
    public static void startFlurrySession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endFlurrySession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    private static void logFirebaseEvent(String eventName, Bundle param) {
        Log.d("AiGallery/Analytics", "<logFirebaseEvent>: event = " + eventName + " param = " + param);
        // The first read of FirebaseHolder.analytics runs the holder's class initialisation, so
        // the FirebaseAnalytics instance is created lazily here and reused afterwards.
        FirebaseHolder.analytics.logEvent(eventName, param);
    }

    private static void logFlurryEvent(String eventName, Map<String, String> param) {
        Log.d("AiGallery/Analytics", "<logFlurryEvent>: event = " + eventName + " param = " + param);
        // A null map is passed through unchanged for events that carry no parameters, such as the
        // one from logDelete.
        FlurryAgent.logEvent(eventName, param);
    }


    /**
     * 1、记录各个相册的数据信息(photos和videos数量、最新照片和视频的添加时间和时间间隔)：需要遍历AlbumItem的mediaItems
     */
    public static void logAlbumData(AlbumItem albumItem) {
        // A null album logs nothing; timing starts here so the logcat line at the end covers the
        // whole method.
        if (albumItem == null) return;
        long s = System.currentTimeMillis();
        int nVideo = 0, nPhoto = 0;
        boolean isFir = AppConfig.isFirebaseEnabled();

        String latestVideoTime = null;
        String latestPhotoTime = null;

        String latestVideoInterval = null;
        String latestPhotoInterval = null;


        // When neither back end is on, the media list is not walked and both send blocks below are
        // skipped too, leaving only the timing log.
        if (isFir || AppConfig.isFlurryEnabled()) {
            List<MediaItem> items = albumItem.getMediaItems();
            // A null media list returns before any event is sent, while an empty list still
            // reports zero counts and null times.
            if (items == null) return;
            int numTotalItems = items.size();

            MediaItem latestVideo = null;
            MediaItem latestPhoto = null;

            // Only the first video and the first photo in list order are kept as the recent ones;
            // later items are counted but never compared by time.
            for (int i = 0; i < numTotalItems; i++) {
                MediaItem item = items.get(i);
                if (item.isVideo()) {
                    nVideo++;
                    if (latestVideo == null) latestVideo = item;
                } else {
                    nPhoto++;
                    if (latestPhoto == null) latestPhoto = item;
                }
            }

            // The add time is multiplied by 1000, so the stored value is treated as seconds, e.g.
            // 60 becomes 60000 ms before formatting.
            latestVideoTime = latestVideo == null ? null : DateUtils.formatDateTime(1000L * latestVideo.getAddTimeMillis());
            latestPhotoTime = latestPhoto == null ? null : DateUtils.formatDateTime(1000L * latestPhoto.getAddTimeMillis());
            // Interval from that add time to now; for example, two instants 90061000 ms apart give
            // "1 days 1 hours 1 minutes" from DurationFormatter.
            latestVideoInterval = latestVideo == null ? null : DurationFormatter.formatTimeDifference(1000L * latestVideo.getAddTimeMillis(), System.currentTimeMillis());
            latestPhotoInterval = latestPhoto == null ? null : DurationFormatter.formatTimeDifference(1000L * latestPhoto.getAddTimeMillis(), System.currentTimeMillis());
        }


        // Null time strings are put as they are, so an album without videos or without photos
        // still sends those keys, with null values.
        if (AppConfig.isFirebaseEnabled()) {
            Bundle param = new Bundle();
            param.putInt("number_of_videos", nVideo);
            param.putInt("number_of_photos", nPhoto);
            param.putString("time_of_recent_video", latestVideoTime);
            param.putString("time_of_recent_photo", latestPhotoTime);
            param.putString("time_interval_of_recent_video", latestVideoInterval);
            param.putString("time_interval_of_recent_photo", latestPhotoInterval);
            logFirebaseEvent("album_data_statistics", param);
        }

        if (AppConfig.isFlurryEnabled()) {
            // Flurry takes only strings, so the counts are converted with String.valueOf.
            Map<String, String> param = new HashMap<>();
            param.put("number_of_videos", String.valueOf(nVideo));
            param.put("number_of_photos", String.valueOf(nPhoto));
            param.put("time_of_recent_video", latestVideoTime);
            param.put("time_of_recent_photo", latestPhotoTime);
            param.put("time_interval_of_recent_video", latestVideoInterval);
            param.put("time_interval_of_recent_photo", latestPhotoInterval);
            logFlurryEvent("album_data_statistics", param);
        }
        Log.d("AiGallery/Analytics", "<logAlbumData>: waste time : " + (System.currentTimeMillis() - s));
    }


    /**
     * 2、记录相册的基本信息(相册名称、相册类型、照片和视频数量)：需要遍历各个相册的MediaItems
     */
    public static void logAlbumsetData(List<AlbumItem> albumSet) {
        // Returns before the timing log when both back ends are off; otherwise one event is sent
        // per album to every enabled back end.
        long s = System.currentTimeMillis();
        if (!AppConfig.isFlurryEnabled() && !AppConfig.isFirebaseEnabled()) return; // 如果两个都没有打开，避免遍历

        for (AlbumItem album : albumSet) {
            int nVideo = 0, nPhoto = 0;

            List<MediaItem> items = album.getMediaItems();
            // An album whose media list is null sends no event and does not stop the loop.
            if (items == null) continue;

            for (MediaItem item : items) {
                if (item.isVideo()) {
                    nVideo++;
                } else {
                    nPhoto++;
                }
            }

            if (AppConfig.isFirebaseEnabled()) {
                Bundle param = new Bundle();
                param.putString("name_of_album", album.getAlbumName());
                // The album type goes out as its String.valueOf text in both back ends.
                param.putString("type_of_album", String.valueOf(album.getAlbumType()));
                param.putInt("video_num_of_album", nVideo);
                param.putInt("photo_num_of_album", nPhoto);
                logFirebaseEvent("albumset_data_statistics", param);
            }
            if (AppConfig.isFlurryEnabled()) {
                Map<String, String> param = new HashMap<>(2);
                param.put("name_of_album", album.getAlbumName());
                param.put("type_of_album", String.valueOf(album.getAlbumType()));
                param.put("video_num_of_album", String.valueOf(nVideo));
                param.put("photo_num_of_album", String.valueOf(nPhoto));
                logFlurryEvent("albumset_data_statistics", param);
            }
        }
        Log.d("AiGallery/Analytics", "<logAlbumsetData>: waste time : " + (System.currentTimeMillis() - s));
    }

    /**
     * 3、统计用户访问图片界面的时间：需要在进入PhotoPage界面保存当前时间(System.currentTimeMillis()
     */
    public static void logPhotoPageBrowse() {
        // The timestamp is taken and formatted separately for each back end at call time, so the
        // two values can differ slightly.
        if (AppConfig.isFirebaseEnabled()) {
            Bundle param = new Bundle();
            param.putString("time_of_browse_photopage", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFirebaseEvent("photopage_data_statistics", param);
        }

        if (AppConfig.isFlurryEnabled()) {
            Map<String, String> param = new HashMap<>(1);
            param.put("time_of_browse_photopage", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFlurryEvent("photopage_data_statistics", param);
        }
    }


    /**
     * 用于跟踪分享事件。
     */
    public static void logShare() {
        // Event "share" carrying the current formatted time, built the same way as the photo page
        // event.
        if (AppConfig.isFirebaseEnabled()) {
            Bundle param = new Bundle();
            param.putString("time_of_click_share", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFirebaseEvent("share", param);
        }

        if (AppConfig.isFlurryEnabled()) {
            Map<String, String> param = new HashMap<>(1);
            param.put("time_of_click_share", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFlurryEvent("share", param);
        }
    }

    /**
     * 用于跟踪设置图片为壁纸的事件。
     */
    public static void logSetWallpaper() {
        // Event "set_wallpaper" with the current formatted time.
        if (AppConfig.isFirebaseEnabled()) {
            Bundle param = new Bundle();
            param.putString("time_of_set_walpaper", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFirebaseEvent("set_wallpaper", param);
        }

        if (AppConfig.isFlurryEnabled()) {
            Map<String, String> param = new HashMap<>(1);
            param.put("time_of_set_walpaper", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFlurryEvent("set_wallpaper", param);
        }
    }

    /**
     * 用于跟踪编辑事件。
     */
    public static void logEdit() {

        // Event "edit" with the current formatted time.
        if (AppConfig.isFirebaseEnabled()) {
            Bundle param = new Bundle();
            param.putString("time_of_click_edit", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFirebaseEvent("edit", param);
        }

        if (AppConfig.isFlurryEnabled()) {
            Map<String, String> param = new HashMap<>(1);
            param.put("time_of_click_edit", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFlurryEvent("edit", param);
        }
    }

    /**
     *  用于跟踪点击了相机的事件。
     */
    public static void logCamera() {

        // Event "camera" with the current formatted time.
        if (AppConfig.isFirebaseEnabled()) {
            Bundle param = new Bundle();
            param.putString("time_of_click_camera", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFirebaseEvent("camera", param);
        }

        if (AppConfig.isFlurryEnabled()) {
            Map<String, String> param = new HashMap<>(1);
            param.put("time_of_click_camera", DateUtils.formatDateTime(System.currentTimeMillis()));
            logFlurryEvent("camera", param);
        }
    }

    /**
     * Sends a parameterless "delete" event; the clean, xshare, collage and add_to_album methods
     * below follow the same shape with their own event names.
     */
    public static void logDelete(){
        if (AppConfig.isFirebaseEnabled()) {
            logFirebaseEvent("delete", null);
        }

        if (AppConfig.isFlurryEnabled()) {
            logFlurryEvent("delete", (Map<String, String>)null);
        }
    }
    public static void logClean(){
        if (AppConfig.isFirebaseEnabled()) {
            logFirebaseEvent("clean", null);
        }

        if (AppConfig.isFlurryEnabled()) {
            logFlurryEvent("clean", (Map<String, String>)null);
        }
    }
    public static void logXShare(){
        if (AppConfig.isFirebaseEnabled()) {
            logFirebaseEvent("xshare", null);
        }

        if (AppConfig.isFlurryEnabled()) {
            logFlurryEvent("xshare", (Map<String, String>)null);
        }
    }
    public static void logCollage(){

        if (AppConfig.isFirebaseEnabled()) {
            logFirebaseEvent("collage", null);
        }

        if (AppConfig.isFlurryEnabled()) {
            logFlurryEvent("collage", (Map<String, String>)null);
        }
    }
    public static void logAddToAlbum(){
        if (AppConfig.isFirebaseEnabled()) {
            logFirebaseEvent("add_to_album", null);
        }

        if (AppConfig.isFlurryEnabled()) {
            logFlurryEvent("add_to_album", (Map<String, String>)null);
        }
    }

    /**
     * The static field is initialised only when first accessed, so MainApp.getAppContext() must
     * already return a context by the time the first Firebase event is logged.
     */
    private static class FirebaseHolder {
        private static FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(MainApp.getAppContext());
    }

    static class DurationFormatter {
        @SuppressLint("DefaultLocale")
        static String formatTimeDifference(long d1, long d2) {
            // Swapping makes the argument order irrelevant, so the difference is never negative.
            if (d1 > d2) { // 确保 d1 小于或等于 d2
                long temp = d1;
                d1 = d2;
                d2 = temp;
            }

            long millisecondsDiff = d2 - d1;
            long millisecondsInDay = 24 * 60 * 60 * 1000;
            long millisecondsInHour = 60 * 60 * 1000;
            long millisecondsInMinute = 60 * 1000;

            // Computes whole days, then the leftover hours, then the leftover minutes, and drops
            // the seconds; for example, 90061000 ms gives 1, 1 and 1.
            long days = millisecondsDiff / millisecondsInDay;
            long hours = (millisecondsDiff % millisecondsInDay) / millisecondsInHour;
            long minutes = (millisecondsDiff % millisecondsInHour) / millisecondsInMinute;

            StringBuilder result = new StringBuilder();
            // Zero days or hours are left out, but minutes always appear; with no days the text
            // starts with a space, e.g. " 5 minutes", and under one minute it is " 0 minutes".
            if (days > 0) {
                result.append(String.format("%d days", days));
            }
            if (hours > 0) {
                result.append(String.format(" %d hours", hours));
            }
            result.append(String.format(" %d minutes", minutes));

            return result.toString();
        }
    }


    /**
     * Empty body used as the Flurry builder's listener.
     */
    private static void doNothing(){

    }


}
