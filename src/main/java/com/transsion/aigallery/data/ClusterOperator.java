/*
 * Base thread for the cluster workers, holding their context, resolver, running flag and stop
 * handshake. A subclass fills its fields and calls begin(). Its run() checks running to stop early
 * and ends by calling finishedNormally, which either reports a normal finish or wakes a
 * stopAndWait caller.
 */
package com.transsion.aigallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.transsion.aigallery.main.AppConfig;

public class ClusterOperator extends Thread {
    protected Context context = null;

    protected ContentResolver resolver;

    /**
     * volatile so that the worker's loops see a stop set by another thread without taking the
     * lock.
     */
    protected volatile boolean running = false;

    protected final Object lock = new Object();

    void begin() {
        this.running = true;
        this.start();
    }

    /**
     * running is read again under the lock because the worker may have finished meanwhile, in
     * which case there is no wait. Otherwise the caller waits at most 1500 ms for
     * finishedNormally's notify and then returns even if the worker is still busy.
     */
    void stopAndWait() {
        if (this.running) {
            if (AppConfig.isLogEnabled()) {
                Log.d("AiGallery/ClustOperator", "<stopRun> stopping thread...");
            }

            long beginTime = System.currentTimeMillis();
            synchronized(this.lock) {
                boolean wasRunning = this.running;
                this.running = false;
                try {
                    if (wasRunning) {
                        this.lock.wait(1500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e("AiGallery/ClustOperator", "<stopRun> exception");
                }
            }
            long endTime = System.currentTimeMillis();
            if (AppConfig.isLogEnabled()) {
                Log.d("AiGallery/ClustOperator", "<stopRun> thread stopped, waitTime=" +
                        (endTime - beginTime));
            }
        }

        this.running = false;
    }

    /**
     * Returns true and clears running if no stop was requested. If one was, it notifies the waiter
     * and returns false.
     */
    boolean finishedNormally() {
        synchronized(this.lock) {
            if (!this.running) {
                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClustOperator", "<checkDoneDoneAndNotifyStop> notify stop event");
                }
                this.lock.notify();
                return false;
            } else {
                if (AppConfig.isLogEnabled()) {
                    Log.d("AiGallery/ClustOperator", "<checkDoneDoneAndNotifyStop> normal thread finished done");
                }
                this.running = false;
                return true;
            }
        }
    }
}
