package com.transsion.aigallery.main;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.transsion.aigallery.arch.cache.CacheConfig;
import com.transsion.aigallery.arch.cache.disk.DiskCache;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.utils.AnalyticsLogger;

/**
 * The gallery's Application: the context, the main-thread handler and the one data manager that
 * every screen shares.
 */
public class MainApp extends Application {
    private static MainApp instance;
    private static Handler mainHandler;
    /** 0 while the app's global resources are held, 1 after release(). */
    private int status;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        AppConfig.onGalleryStart();
        AnalyticsLogger.initFlurry(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CacheConfig.trimMemory(level);
    }

    public static MainApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    /** The data manager that ChangeTracker holds; its first call must come from the main thread. */
    public MediaDataManager getDataManager() {
        return ChangeTracker.getInstance().getHelper();
    }

    public MediaDataManager getMediaDataManager() {
        return getDataManager();
    }

    public int getStatus() {
        return status;
    }

    /** Drops the bitmaps held in memory. */
    public void release() {
        CacheConfig.bitmapCache.clearCache();
        status = 1;
    }

    public String getMd5(String path) {
        return DiskCache.hashKey(path);
    }
}
