/*
 * Wraps a string-keyed LruCache that empties itself after a stretch with no get or put. Each
 * access stamps lastCheckTime and keeps a single delayed clearTask posted on the main handler.
 * When it fires, checkOrClear either reposts for the remaining time or evicts everything. Bitmaps
 * weigh their allocation bytes and other values weigh 1. SoftReference values are weighed by their
 * referent, measured once. SoftRefCache stores values behind soft references on top of this.
 */
package com.transsion.aigallery.arch.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import com.transsion.aigallery.main.MainApp;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class AutoClearCache<T> {

    private final long timeoutMillis;

    private long lastCheckTime;
    private LruCache<String, T> cache = null;
    private Handler handler = null;
    private long scheduledCheckTime = -1L;

    public AutoClearCache(int maxSize) {
        // The default timeout of 120000 ms is two minutes of inactivity.
        this(maxSize, 120000);
    }

    public AutoClearCache(int maxSize, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        handler = MainApp.getMainHandler();
        cache = new LruCache<String, T>(maxSize) {
            // Weak keys let a size entry disappear once its reference object is no longer
            // reachable.
            private final Map<Object, Integer> referenceSizes =
                    Collections.synchronizedMap(new WeakHashMap<Object, Integer>());

            @TargetApi(19)
            @Override
            protected int sizeOf(String key, T value) {
                return entrySize(key, value);
            }

            @TargetApi(19)
            protected int entrySize(String key, T value) {
                if (value == null) {
                    return 0;
                }
                // Soft references are sized by their referent when first measured
                if (value instanceof SoftReference) {
                    // The first measurement is reused because LruCache subtracts sizeOf on
                    // removal. Re-measuring after the referent is collected would yield 1 instead
                    // of the bitmap's bytes and leave the running total inconsistent.
                    Integer size = referenceSizes.get(value);
                    if (size == null) {
                        SoftReference<T> reference = (SoftReference<T>) value;
                        size = byteSize(reference.get());
                        referenceSizes.put(value, size);
                    }
                    return size;
                }
                return byteSize(value);
            }
        };
    }

    private int byteSize(Object bitmap) {
        if (bitmap instanceof Bitmap) {
            return ((Bitmap)bitmap).getAllocationByteCount();
        }
        // Non-bitmap values count as 1, so maxSize acts as an entry count for them; a collected
        // referent also counts as 1.
        return 1;
    }

    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            checkOrClear();
        }
    };

    public synchronized T get(String key) {
        // An empty cache or a null key returns null without touching the timer.
        if (cache.size() == 0 || key == null) {
            return null;
        }
        T value = cache.get(key);
        scheduleCheck();
        Log.d("AutoLruCache", "AutoLruCache-GET:" + key + "," + value + ":::" + cache.size() + ":::" + cache.putCount());
        return value;
    }

    private void scheduleCheck() {
        // A timeout of zero or less turns off automatic clearing.
        if (timeoutMillis <= 0) {
            return;
        }
        lastCheckTime = SystemClock.uptimeMillis();
        // A pending task older than the timeout is dropped and reposted. Example: scheduled at
        // 1000 with timeout 120000 and an access at 125000 gives a gap of 124000, so a fresh post
        // is made.
        if (lastCheckTime - scheduledCheckTime > timeoutMillis) {
            scheduledCheckTime = -1;
            handler.removeCallbacks(clearTask);
        }
        // Only one task is posted at a time; accesses in between just move lastCheckTime forward.
        if (scheduledCheckTime == -1) {
            scheduledCheckTime = lastCheckTime;
            handler.postDelayed(clearTask, timeoutMillis);
        }
    }

    private synchronized void checkOrClear() {
        Log.d("AutoLruCache", "======Hit=RUN=checkOrClear======");
        // Reset first so the next access may schedule again whether or not the cache is cleared
        // here.
        scheduledCheckTime = -1;
        if (cache.size() == 0) {
            return;
        }
        // Example: last access 30000 ms ago with a 120000 ms timeout reposts the check to run in
        // 90000 ms.
        long delta = SystemClock.uptimeMillis() - lastCheckTime;
        if (delta < timeoutMillis) {
            scheduledCheckTime = SystemClock.uptimeMillis();
            handler.removeCallbacks(clearTask);
            handler.postDelayed(clearTask, timeoutMillis - delta);
        } else {
            clearCache();
        }
    }

    public synchronized void put(String key, T value) {
        if (key == null || value == null) {
            return;
        }
        cache.put(key, value);
        Log.d("AutoLruCache", "AutoLruCache-PUT:" + key + "," + value + ":::" + cache.size() + ":::" + cache.putCount());
        scheduleCheck();
    }

    public void clearCache() {
        Log.d("AutoLruCache", "========Hit==clearCache====");
        // LruCache throws IllegalStateException when its summed size disagrees with its entries.
        try {
            cache.evictAll();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static class SoftRefCache<T> {

        AutoClearCache<SoftReference<T>> cache;

        public SoftRefCache(int maxSize, long timeoutMillis) {
            super();
            cache = new AutoClearCache<>(maxSize, timeoutMillis);
        }

        /**
         * A null value yields a null reference, which put then ignores.
         */
        private SoftReference wrap(T value) {
            if (value == null) {
                return null;
            }
            return new SoftReference<T>(value);
        }

        private T unwrap(SoftReference reference) {
            if (reference == null) {
                return null;
            }
            return (T) reference.get();
        }

        /**
         * Returns null on a miss and also once the referent has been collected.
         */
        public T get(String key) {
            return unwrap(cache.get(key));
        }

        public void put(String key, T value) {
            cache.put(key, wrap(value));
        }
    }
}
