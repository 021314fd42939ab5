/*
 * Passes screen requests straight to CleanerManager and exposes its LiveData as read-only; it
 * keeps no state beyond the manager reference.
 */
package com.jalrelor.cleaner.data;

import androidx.lifecycle.LiveData;

import com.jalrelor.cleaner.repo.local.CleanerManager;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;

import java.util.List;
import java.util.Map;

public class CleanerRepository {

    private CleanerManager manager;

    public CleanerRepository(CleanerManager manager) {
        this.manager = manager;
    }

    /**
     * Returns null when the file was not deleted; otherwise the same item, already taken out of
     * every set.
     */
    public PictureItem removeItem(PictureItem item) {
        return manager.removeItem(item);
    }

    /**
     * Throws IllegalStateException when no file was deleted.
     */
    public PictureList deleteItems(List<PictureItem> items) {
        return manager.deleteItems(items);
    }

    /**
     * Only re-queries the image and thumbnail maps; the set lists and their checked flags stay as
     * they are.
     */
    public void clearSelection() {
        manager.reload();
    }

    public void updateSetItem(int setType, int position) {
        manager.updateSetItem(setType, position);
    }

    public void loadMedia() {
        // Empties the cached lists and maps in place, then re-queries images and thumbnails from
        // the media store.
        manager.clearAll();
        manager.reload();
    }

    public LiveData<Map<Integer, PictureItem>> observeImages() {
        return manager.getImagesLive();
    }

    public LiveData<PictureList> observeBlurSets() {
        return manager.getBlurSetLive();
    }

    public LiveData<PictureList> observeDarkSets() {
        return manager.getDarkSetLive();
    }

    public LiveData<PictureList> observeClusterSets() {
        return manager.getClusterSetLive();
    }

    /**
     * Returns the helper to idle, which stops a running deleteLocalFiles loop after its current
     * item.
     */
    public void resetState() {
        manager.reset();
    }

}
