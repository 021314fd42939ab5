/*
 * Caches bitmaps under a hashed string key in two tiers: a process-wide soft-reference memory
 * cache and a disk cache in the thumbnail folder under the app cache directory. put stores the
 * bitmap in memory and then writes it to disk. get checks memory first and, on a miss, decodes
 * from disk and refills memory. The disk cache opens lazily on first use, guarded by cacheLock and
 * shared through a volatile static field.
 */
package com.calbetor.imageviewer.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.transsion.aigallery.arch.cache.AutoClearCache;
import com.transsion.aigallery.arch.cache.disk.DiskCache;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片缓存。
 */
public class ThumbnailBitmapCache {

    static Object cacheLock = new Object();

    public static AutoClearCache.SoftRefCache<Bitmap> memoryCache = new AutoClearCache.SoftRefCache<Bitmap>(computeCacheSize(), 80 * 1000L);

    static volatile DiskCache diskCache = null;

    /**
     * Double-checked locking: the volatile read skips the lock once the cache is open, and the
     * second read inside the lock stops two threads from both opening it. If open throws, the
     * field stays null, null is returned and a later call tries again.
     */
    static DiskCache getDiskCache() {
        DiskCache o = diskCache;
        if (o != null) {
            return o;
        } else {
            synchronized (cacheLock) {
                o = diskCache;
                if (o != null) {
                    return o;
                } else {
                    try {
                        diskCache = o = DiskCache.open(getThumbnailDir(), 1, 1, 100 * 1024 * 1024L);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return diskCache;
                }
            }
        }
    }


    /**
     * Scales with the screen: a 1080×2400 display gives 9 × 1080 × 2400 × 4 = 93,312,000.
     */
    static int computeCacheSize() {
        final DisplayMetrics dm = MainApp.getInstance().getResources().getDisplayMetrics();
        return 9 * dm.widthPixels * dm.heightPixels * 4;
    }


    private static void putInMemory(String key, Bitmap bitmap) {
        Log.d("ThumbnailBitmapCache", "cacheBitmap-put:" + key + "::" + bitmap);
        memoryCache.put(key, bitmap);
    }


    public static void put(String md5, Bitmap bitmap) {
        // Empty keys and null bitmaps are ignored; the key is hashed once and used for both tiers,
        // matching what get computes.
        if (TextUtils.isEmpty(md5) || bitmap == null)
            return;
        String key = DiskCache.hashKey(md5);
        putInMemory(key, bitmap);

        DiskCache cache = getDiskCache();
        OutputStream os = null;
        DiskCache.Editor edit = null;
        try {
            edit = cache.edit(key);
            os = edit.newOutputStream(0);
            IoUtils.writeBitmap(bitmap, os);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed before the commit, and the commit runs even when writing threw,
            // provided an editor was obtained.
            IoUtils.closeQuietly(os);
            try {
                if (edit != null) {
                    edit.commit();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public static Bitmap get(String md5) {
        String key = DiskCache.hashKey(md5);
        Bitmap b = memoryCache.get(key);
        Log.d("ThumbnailBitmapCache", "cacheBitmap-get:" + key + "::" + b);
        // A memory hit returns without touching the disk cache.
        if (b != null) {
            return b;
        }
        DiskCache cache = getDiskCache();
        Bitmap result = null;
        DiskCache.Editor edit = null;
        InputStream is = null;
        DiskCache.Snapshot snapshot = null;
        try {
            edit = cache.edit(key);
            snapshot = cache.get(key);
            if (snapshot != null) {
                is = snapshot.getInputStream(0);
                result = BitmapFactory.decodeStream(is);
                // A bitmap decoded from disk is stored in memory so the next get for this key is
                // served from memory.
                putInMemory(key, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup closes the stream, commits the editor and closes the snapshot; a commit
            // failure is caught, so the snapshot is still closed.
            IoUtils.closeQuietly(is);
            try {
                if (edit != null) {
                    edit.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return result;
    }


    /**
     * Set once the .nomedia marker has been handled, so later calls skip the check; it stays false
     * while the directory does not exist.
     */
    static boolean nomediaCreated = false;

    static File getThumbnailDir() {
        File file = new File(MainApp.getInstance().getCacheDir(), "thumbnail");
        if (!file.exists()) {
            file.mkdirs();
        }

        if (!nomediaCreated && file.exists()) {
            // A .nomedia file tells Android's media scanner to skip this folder, keeping cached
            // thumbnails out of gallery listings.
            File filenomeida = new File(file, ".nomedia");
            if (!filenomeida.exists()) {
                try {
                    filenomeida.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            nomediaCreated = true;
        }
        return file;
    }
}
