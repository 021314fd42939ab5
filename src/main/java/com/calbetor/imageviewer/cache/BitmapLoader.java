/*
 * Decodes an image URI into a screen-sized bitmap. loadUri makes decodes of the same path run one
 * at a time. decodeUri reads the image bounds and picks a power-of-two sample size from the
 * screen's short and long sides, and decodeSampled then decodes, going through
 * ThumbnailBitmapCache whenever the sample is above 1. Each decode reads from a descriptor opened
 * by UriUtils and falls back to the real file path when the descriptor yields nothing. The
 * resulting DecodedImage pairs the sampled bitmap with the full source size and the sample used;
 * any failure gives null.
 */
package com.calbetor.imageviewer.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.UriUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;

public class BitmapLoader {
    /**
     * Maps a path, or the whole URI string when the URI has no path, to the monitor object that
     * loads of that path lock on; guarded by pendingLock.
     */
    static HashMap<String, Object> pendingLoads = new HashMap<String, Object>();
    static Object pendingLock = new Object();
    /**
     * Screen short and long sides in pixels; -1 until initScreenSize first runs.
     */
    static int screenShort = -1;
    static int screenLong = -1;

    /**
     * A null or empty path gives null; otherwise the path is wrapped as a file URI so it takes the
     * same route as content URIs.
     */
    public static DecodedImage loadFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return loadUri(Uri.parse("file://" + path));
    }

    public static DecodedImage loadUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String filePath;
        Object syncObject;
        // Lookup and insert share pendingLock so two threads asking for one path get the same
        // monitor; the decode itself runs outside pendingLock, so different paths decode in
        // parallel while one path decodes for one caller at a time.
        synchronized (pendingLock) {
            filePath = uri.getPath();
            if (TextUtils.isEmpty(filePath)) {
                filePath = uri.toString();
            }
            syncObject = pendingLoads.get(filePath);
            if (syncObject == null) {
                syncObject = new Object();
                pendingLoads.put(filePath, syncObject);
            }
        }
        try {
            synchronized (syncObject) {
                return decodeUri(uri);
            }
        } finally {
            // The entry is dropped when this load ends, by return or by throw; a caller already
            // waiting keeps its own reference to the monitor.
            synchronized (pendingLock) {
                pendingLoads.remove(filePath);
            }
        }
    }

    private static DecodedImage decodeUri(Uri uri) {
        initScreenSize();
        ParcelFileDescriptor parcelFileDescriptor = UriUtils.openUriDescriptor(uri);
        if (parcelFileDescriptor == null) {
            return null;
        }
        long t1 = SystemClock.uptimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so a
        // non-positive size here means neither the descriptor nor the path could be read as an
        // image.
        decodeBounded(parcelFileDescriptor.getFileDescriptor(), options, uri);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            int maxLength;
            int value1 = options.outWidth;
            int value2 = options.outHeight;
            long t2 = SystemClock.uptimeMillis();
            Log.d("VImageLoader", "loadFileBitmap-decodeFile-bounds:" + options.outWidth
                    + "," + options.outHeight + "::" + (t2 - t1));
            Log.d("VImageLoader", "loadFileBitmap-decodeFile-path:" + uri);
            maxLength = value1;
            // Width is compared with the short screen side and height with the long one, and the
            // side with the larger ratio sets the target; on a 1080x2340 screen a 4000x3000 image
            // gives 3.70 against 1.28, so width 4000 is measured against 1080.
            float ratio1 = (float) value1 / screenShort;
            float ratio2 = (float) value2 / screenLong;
            int targetSize;
            if (ratio1 < ratio2) { // Y is the key
                targetSize = screenLong;
                maxLength = value2;
            } else {
                targetSize = screenShort;
            }
            int sampleSize = 1;
            // Doubles the sample while the measured side is at least twice the target; 4000
            // against 1080 halves to 2000 with sample 2, then 2000 < 2160 stops. A side already
            // below twice the target keeps sample 1.
            while (maxLength >= targetSize << 1) {
                maxLength >>= 1;
                sampleSize <<= 1;
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            // Turning off inScaled stops density scaling from resizing the result, so its size
            // depends only on inSampleSize.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                // Up to three attempts with the same options. A null result retries, and an
                // Exception or OutOfMemoryError stops at once.
                for (int i = 0; i < 3; i++) {
                    try {
                        DecodedImage image = decodeSampled(uri, parcelFileDescriptor, options, sampleSize);
                        if (image != null) {
                            return image;
                        }
                    } catch (Exception | OutOfMemoryError oom) {
                        oom.printStackTrace();
                        break;
                    }
                }
                return null;
            } finally {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * width and height are read from options before decoding, so they are the sizes already there
     * (from the bounds pass on the first attempt) and describe the full source, not the sampled
     * bitmap.
     */
    static DecodedImage decodeSampled(Uri uri, ParcelFileDescriptor parcelFileDescriptor, BitmapFactory.Options options, int sampleSize) {
        int width = options.outWidth;
        int height = options.outHeight;
        Bitmap bitmap = null;

        long t1 = SystemClock.uptimeMillis();
        long t2;
        // Full-resolution decodes skip the thumbnail cache; only sampled decodes go through it.
        if (sampleSize == 1) {
            bitmap = decodeWithFallback(parcelFileDescriptor.getFileDescriptor(), options, uri);
            t2 = SystemClock.uptimeMillis();
            Log.d("loadFileBitmap", "time-decode:" + (t2 - t1) + ":bitmap:" + bitmap + ":filePath:" + uri);
        } else {
            // Key is path, then the file's modification time in hex when the path is absolute and
            // the file exists, then the sample size, so an edited file or a different sample does
            // not match an older entry.
            StringBuilder cacheKey = new StringBuilder(64);
            String realPath = uri.getPath();
            cacheKey.append(realPath);
            cacheKey.append('_');
            if (realPath != null && realPath.startsWith(File.separator)) {
                try {
                    File file = new File(realPath);
                    if (file.exists()) {
                        cacheKey.append(Long.toHexString(file.lastModified()));
                        cacheKey.append('_');
                    }
                } catch (Exception e) {
                    Log.e("VImageLoader", "path-error:" + realPath);
                }
            }
            cacheKey.append(sampleSize);
            bitmap = ThumbnailBitmapCache.get(cacheKey.toString());
            if (bitmap == null) {
                bitmap = decodeWithFallback(parcelFileDescriptor.getFileDescriptor(), options, uri);
                t2 = SystemClock.uptimeMillis();
                Log.d("VImageLoader", "end-time--22--decode:" + (t2 - t1));
                t1 = SystemClock.uptimeMillis();
                // Stored straight after a miss, before the null check below, so the cache is
                // handed whatever the decode returned.
                ThumbnailBitmapCache.put(cacheKey.toString(), bitmap);
                t2 = SystemClock.uptimeMillis();
                Log.d("VImageLoader", "end-time-compressBitmap-decode:" + (t2 - t1));
            } else {
                t2 = 0;
            }
        }
        Log.d("VImageLoader", "end-time-decode:" + (t2 - t1) + "::" + bitmap + ":::" + bitmap + "::" + sampleSize + "::");

        if (bitmap == null) {
            return null;
        }

        // Reached only with a non-null bitmap, which the DecodedImage constructor requires.
        return new DecodedImage(bitmap).setWidth(width).setHeight(height).setSampleSize(sampleSize);
    }

    /**
     * Bounds-only decode, retried by the real file path when the descriptor gave no size; in
     * bounds mode the returned Bitmap is null and the result lives in options.
     */
    private static Bitmap decodeBounded(FileDescriptor fd, BitmapFactory.Options options, Uri path) {
        Bitmap result;
        result = BitmapFactory.decodeFileDescriptor(fd, null, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            String realPath;
            realPath = UriUtils.getRealPath(path);

            result = BitmapFactory.decodeFile(realPath, options);
        }
        return result;
    }

    /**
     * Full decode from the descriptor, then from the path UriUtils resolves if that gives null;
     * both use the same options, sample size included.
     */
    private static Bitmap decodeWithFallback(FileDescriptor fd, BitmapFactory.Options options, Uri path) {
        Bitmap result;
        result = BitmapFactory.decodeFileDescriptor(fd, null, options);
        if (result == null) { // fall back to decoding by path
            result = BitmapFactory.decodeFile(UriUtils.getRealPath(path), options);
        }
        return result;
    }

    /**
     * Runs its lookup only until both sides are positive; min and max keep the values independent
     * of the current orientation.
     */
    private static void initScreenSize() {
        if (screenShort > 0 && screenLong > 0) {
            return;
        }
        DisplayMetrics metrics = MainApp.getContext().getResources().getDisplayMetrics();
        screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Result of a load: the possibly sampled bitmap plus width and height of the full source,
     * related through sampleSize.
     */
    public static class DecodedImage {
        public Bitmap bitmap; // reduced version bitmap
        public int width;
        public int height;
        /**
         * Stays true only when sampleSize is 1, meaning the bitmap already holds every source
         * pixel; TileImageSource reads it to skip tiling.
         */
        public boolean isFinal = true;
        public int sampleSize = 1;

        /**
         * Rejects null so every DecodedImage has a bitmap.
         */
        public DecodedImage(Bitmap bitmap) {
            if (bitmap == null) {
                throw new NullPointerException();
            }
            this.bitmap = bitmap;
        }

        public DecodedImage setWidth(int width) {
            this.width = width;
            return this;
        }

        public DecodedImage setHeight(int height) {
            this.height = height;
            return this;
        }

        public DecodedImage setSampleSize(int size) {
            sampleSize = size;
            if (sampleSize != 1) {
                isFinal = false;
            }
            return this;
        }

    }
}
