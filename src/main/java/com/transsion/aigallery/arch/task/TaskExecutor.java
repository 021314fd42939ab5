package com.transsion.aigallery.arch.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs a task's work on a pool and hands its result to onPostExecute on the main thread. */
public class TaskExecutor {
    private static final ExecutorService pool = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()));
    /** Image decodes take one thread of their own, so they do not starve the tile work. */
    private static final ExecutorService imageLoadPool = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract static class Task<T> {
        public abstract T doInBackground();

        public void onPostExecute(T result) {
        }
    }

    public static <T> void execute(Task<T> task) {
        run(pool, task);
    }

    public static <T> void executeImageLoad(Task<T> task) {
        run(imageLoadPool, task);
    }

    private static <T> void run(ExecutorService executor, Task<T> task) {
        executor.execute(() -> {
            T result = task.doInBackground();
            mainHandler.post(() -> task.onPostExecute(result));
        });
    }
}
