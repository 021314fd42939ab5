/*
 * Runnable meant for a worker executor: run calls doInBackground, stores its result or the caught
 * Exception, then posts onSuccess or onError to the main thread through ThreadPools.mainExecutor.
 * The two callback runnables are built once and read the fields only when they run, so a second
 * run overwrites what the first stored.
 */
package com.jalrelor.cleaner.base.task;

import android.util.Log;

public abstract class AsyncTask2<T> implements Runnable {

    private Throwable error;

    private T result;

    private Runnable successRunnable;

    private Runnable errorRunnable;

    public AsyncTask2() {
        this.successRunnable = new Runnable() {
            @Override
            public void run() {
                onSuccess(result);
            }
        };

        this.errorRunnable = new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        };
    }

    public abstract T doInBackground();

    public abstract void onSuccess(T t);

    public abstract void onError(Throwable e);

    @Override
    public void run() {
        // Only Exception is caught; an Error thrown by doInBackground leaves run without either
        // callback.
        try {
            Log.d("Task", "<run>: currentThread = " + Thread.currentThread() + " current task = " + this);
            this.result = doInBackground();
            ThreadPools.mainExecutor.execute(successRunnable);
        } catch (Exception e) {
            Log.e("Task", "<run> run occurs exception, thread = " + Thread.currentThread());
            this.error = e;
            ThreadPools.mainExecutor.execute(errorRunnable);
        }
    }

}
