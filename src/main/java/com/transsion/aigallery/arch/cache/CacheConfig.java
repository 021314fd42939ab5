/*
 * Holds one process-wide bitmap cache whose byte limit is picked from the system memory state when
 * the class loads, and empties that cache on severe trim callbacks.
 */
package com.transsion.aigallery.arch.cache;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.util.Log;

import com.transsion.aigallery.utils.MemoryUtils;

public class CacheConfig {
    public static AutoClearCache<Bitmap> bitmapCache = new AutoClearCache<>(computeCacheSize());

    static int computeCacheSize() {
        ActivityManager.MemoryInfo mi = MemoryUtils.getMemoryInfo();
        Log.d("CacheConfig", "availMem:" + mi.availMem + ",totalMem:" + mi.totalMem + ",threshold:" + mi.threshold + "," + mi.lowMemory);
        // Example: lowMemory true gives 10 × 1024 × 1024 = 10485760 bytes, otherwise 20971520
        // bytes. This matches the byte sizing of bitmaps.
        int divider = mi.lowMemory ? 10 : 20;
        return divider * 1024 * 1024;
    }

    public static void trimMemory(int level) {
        // TRIM_MEMORY_BACKGROUND and more severe levels empty the bitmap cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            bitmapCache.clearCache();
        }
    }
}
