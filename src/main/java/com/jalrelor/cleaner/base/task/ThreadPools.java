/*
 * Shared static executors: a two-thread pool for blocking work, a two-thread scheduled pool, and
 * mainExecutor, which posts each Runnable to a Handler on the main Looper so it runs on the UI
 * thread.
 */
package com.jalrelor.cleaner.base.task;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadPools {

    public static final Executor ioPool = Executors.newFixedThreadPool(2);

    public static final Executor mainExecutor = new MainThreadExecutor();

    public static final ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(2);


    static class MainThreadExecutor implements Executor {

        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    }

}
