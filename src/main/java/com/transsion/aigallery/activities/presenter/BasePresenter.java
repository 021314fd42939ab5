/*
 * Supplies the load cycle shared by the window presenters: the constructor subscribes to the
 * shared ChangeTracker, and each change in the tracker's version runs notifyDataChanged, which
 * calls the subclass's loadItems and hands the result to the items callback. onResume and onStop
 * map to the enter and exit window hooks. registerListener and unregisterListener must be paired
 * by the caller, since the listener is never added automatically.
 */
package com.transsion.aigallery.activities.presenter;

import android.content.Intent;

import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaDB;
import com.transsion.aigallery.main.MainApp;

import java.util.List;

/**
 * Base presenter of a window: holds the view, listens to the shared change tracker
 * and reloads the items whenever the data version changes.
 */
public abstract class BasePresenter<T extends FragmentActionHost> {

    /**
     * Set by setView; subclasses read it in every hook, so it must be set before onResume or a
     * change notification.
     */
    T view;
    ChangeTracker dataManager;
    private ChangeTracker.OnChangeListener dataChangeListener;

    /**
     * Version last seen; starts at the tracker's version so an unchanged version causes no reload.
     */
    private long version = 0L;
    private ItemsCallback itemsCallback;

    public BasePresenter() {
        initDataManager();
    }

    public void onResume() {
        // Runs before onEnterWindow on every resume.
        MediaDB.detectSupportRefocus(MainApp.getInstance());
        onEnterWindow();
    }

    public void registerListener() {
        dataManager.addListener(dataChangeListener);
    }

    public void unregisterListener() {
        dataManager.removeListener(dataChangeListener);
    }

    public void onStop() {
        onExitWindow();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // implement on sub class if needed
    }

    protected void onEnterWindow() {
    }

    protected void onExitWindow() {
    }

    protected abstract List<AlbumItem> loadItems();

    protected void notifyDataChanged() {
        // Loads and dispatches in one step, so a subclass that overrides this must call super
        // before reading its reloaded items.
        dispatchItems(loadItems());
    }

    private void dispatchItems(List<AlbumItem> items) {
        // Without a callback the loaded items are dropped.
        if (itemsCallback != null)
            itemsCallback.onItemsLoaded(items);
    }

    private void initDataManager() {
        dataManager = ChangeTracker.getInstance();
        version = dataManager.getVersion();

        // Built in the constructor so the listener exists before registerListener is called.
        dataChangeListener = (version) -> {
            onVersionChanged(version);
        };
    }

    private void onVersionChanged(long version) {
        // Duplicate notifications with the same version cause no reload.
        if (this.version != version) {
            this.version = version;
            notifyDataChanged();
        }
    }

    public void setView(T view) {
        this.view = view;
    }

    public void setItemsCallback(ItemsCallback itemsCallback) {
        this.itemsCallback = itemsCallback;
    }

    public interface ItemsCallback {
        void onItemsLoaded(List<AlbumItem> items);
    }
}
