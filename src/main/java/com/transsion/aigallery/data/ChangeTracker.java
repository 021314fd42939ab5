/*
 * Keeps a version counter and pushes each new value to registered listeners. The counter rises by
 * one whenever the media data manager reports a change or notifyChangedAsync is called. Each
 * increment is posted to the main handler, so the counter changes and listeners run on that
 * handler's thread. The constructor creates and initializes the manager once for the single
 * instance, and getHelper exposes that manager. addListener hands the current version to a new
 * listener at once, unless the manager reports a background task in progress.
 */
package com.transsion.aigallery.data;

import com.transsion.aigallery.main.MainApp;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

public class ChangeTracker {
    private MediaDataManager helper;
    /**
     * Starts at 0, and only incrementVersion raises it, by one for each posted change.
     */
    private long version = 0L;
    /**
     * Because this is a HashSet, adding the same listener twice keeps one entry, so that listener
     * is notified once per version.
     */
    private Set<OnChangeListener> listeners = new HashSet<>();

    private static ChangeTracker instance;

    public interface OnChangeListener {

        void onChange(long newVersion);

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * manager setup in the constructor runs once.
     */
    public static ChangeTracker getInstance() {
        if (instance == null) {
            instance = new ChangeTracker();
        }
        return instance;
    }

    private ChangeTracker() {
        // helper is always null in a new object, so this branch runs on every construction.
        if (helper == null) {
            helper = new MediaDataManager();
            helper.initialize(MainApp.getContext(), new MediaDataManager.DataChangeCallback() {
                @Override
                public void onDataChanged() {
                    // Posting the increment moves it and the listener calls onto the main
                    // handler's thread, whatever thread reported the change.
                    MainApp.getMainHandler().post(() -> ChangeTracker.this.incrementVersion());
                }

                @Override
                public void onGlobalLoadDone() {

                }
            });
        }
    }

    private synchronized void incrementVersion() {
        version++;
        notifyListeners();
    }

    public long getVersion() {
        return version;
    }

    public MediaDataManager getHelper() {
        return helper;
    }

    public void addListener(OnChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
            // A new listener receives the current version right away only when no background task
            // is running; otherwise it waits for the next increment.
            boolean isAnyBgTaskOngoing = helper.isAnyBgTaskOngoing();
            if (!isAnyBgTaskOngoing) {
                listener.onChange(version);
            }
        }
    }

    public void removeListener(OnChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Each call posts one increment, so three calls made before the handler runs raise the version
     * by three and notify listeners three times.
     */
    public void notifyChangedAsync() {
        MainApp.getMainHandler().post(() -> incrementVersion());
    }

    private void notifyListeners() {
        // The loop runs over a copy, so a listener may add or remove listeners during the loop
        // and the rest of the listeners still get this version.
        try {
            for (OnChangeListener listener : new HashSet<>(listeners)) {
                listener.onChange(version);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }
}
