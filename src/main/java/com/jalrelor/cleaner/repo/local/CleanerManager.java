/*
 * Holds the process-wide cleaner state as LiveData: an image map, a thumbnail map and three
 * picture sets, blur, dark and cluster, typed 0, 1 and 2. LocalMediaHelper fills the maps through
 * reload and performs deletions. After a deletion, the removed items are taken out of every set
 * and the image map, and the same objects are published again. Lists and maps are changed in
 * place, so observers keep one reference per LiveData. getInstance returns null until init has
 * run.
 */
package com.jalrelor.cleaner.repo.local;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.jalrelor.cleaner.data.model.MediaThumbnail;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;
import com.jalrelor.cleaner.data.model.SimplePictureList;
import com.jalrelor.cleaner.data.model.SortedPictureList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CleanerManager {

    /**
     * Source of every media query and file deletion.
     */
    private LocalMediaHelper helper;

    /**
     * Guards the set lists in the three add methods and in deleteItems; removeItem, updateSetItem
     * and clearAll change the same lists without it.
     */
    private final Object lock = new Object();

    /**
     * Keyed by media-store image id, the same id that removeItem and deleteItems remove by.
     */
    private MutableLiveData<Map<Integer, PictureItem>> imagesLive = new MutableLiveData<>();

    /**
     * Keyed by the id of the image each thumbnail belongs to, as built by queryThumbnails.
     */
    private MutableLiveData<Map<Integer, MediaThumbnail>> thumbnailsLive = new MutableLiveData<>();

    private MutableLiveData<PictureList> blurSetLive = new MutableLiveData<>();

    private MutableLiveData<PictureList> darkSetLive = new MutableLiveData<>();

    private MutableLiveData<PictureList> clusterSetLive = new MutableLiveData<>();

    public CleanerManager(LocalMediaHelper helper) {
        this.helper = helper;
    }

    public static CleanerManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Only the first call creates the instance, and later calls are ignored. The application
     * context keeps the singleton from holding an activity.
     */
    public static void init(Context context) {
        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new CleanerManager(new LocalMediaHelper(context.getApplicationContext()));
        }
    }

    // Returns null when the file could not be deleted
    public PictureItem removeItem(PictureItem item) {
        // The list holds one item or none, so size zero means the deletion failed.
        List<PictureItem> items = helper.deleteLocalFiles(Collections.singletonList(item));
        if (items.size() == 0) {
            return null;
        }
        PictureList blurValue = blurSetLive.getValue();
        PictureList darkValue = darkSetLive.getValue();
        PictureList clusterValue = clusterSetLive.getValue();
        Map<Integer, PictureItem> images = imagesLive.getValue();

        if (blurValue != null) {
            blurValue.removeItem(item);
        }
        // setValue republishes the same object, or null if no set exists yet, so observers
        // refresh; LiveData requires setValue on the main thread, unlike deleteItems, which posts.
        blurSetLive.setValue(blurValue);

        if (darkValue != null) {
            darkValue.removeItem(item);
        }
        darkSetLive.setValue(darkValue);

        if (clusterValue != null) {
            clusterValue.removeItem(item);
        }
        clusterSetLive.setValue(clusterValue);

        if (images != null) {
            images.remove(item.getId());
        }
        imagesLive.setValue(images);

        return item;
    }

    /**
     * setType 0, 1 and 2 select the blur, dark and cluster sets, matching the types set in
     * the addTo methods. Position must be valid for that list.
     */
    public void updateSetItem(int setType, int position) {
        PictureList pictureList;
        MutableLiveData<PictureList> setLive;
        // Each case toggles the item inside the existing list and then republishes that same list
        // object.
        switch (setType) {
            case 0:
                pictureList = blurSetLive.getValue();
                if (pictureList != null) {
                    pictureList.getItem(position).toggleChecked();
                }
                setLive = blurSetLive;
                break;
            case 1:
                pictureList = darkSetLive.getValue();
                if (pictureList != null) {
                    pictureList.getItem(position).toggleChecked();
                }
                setLive = darkSetLive;
                break;
            case 2:
                pictureList = clusterSetLive.getValue();
                if (pictureList != null) {
                    pictureList.getItem(position).toggleChecked();
                }
                setLive = clusterSetLive;
                break;
            default:
                throw new IllegalStateException("undefined set type");
        }
        // postValue lets this run off the main thread; when the set does not exist yet, it posts
        // null and nothing is toggled.
        setLive.postValue(pictureList);
    }

    /**
     * Reuses the existing list object and replaces its items, so observers keep one reference. The
     * lock serialises the three add methods and deleteItems.
     */
    public void addToBlurSet(List<PictureItem> items) {
        synchronized (lock) {
            PictureList value = blurSetLive.getValue();
            // The first call creates the list and sets type 0, which updateSetItem maps back to
            // this set.
            if (value != null) {
                value.setItems(items);
            } else {
                value = new SimplePictureList(items);
                value.setType(0);
            }
            blurSetLive.setValue(value);
        }
    }

    public void reload() {
        // Each query returns a new map, so these posts replace the map objects instead of
        // refilling the old ones; after a failed query the map holds whatever rows were read
        // first.
        imagesLive.postValue(helper.queryImages());
        thumbnailsLive.postValue(helper.queryThumbnails());
    }

    public void addToDarkSet(List<PictureItem> items) {
        synchronized (lock) {
            PictureList value = darkSetLive.getValue();
            if (value != null) {
                value.setItems(items);
            } else {
                value = new SimplePictureList(items);
                value.setType(1);
            }
            darkSetLive.setValue(value);
        }
    }

    /**
     * Empties every list and map in place without setting or posting, so observers are not
     * notified until the next publish, such as the posts from reload.
     */
    public void clearAll() {
        PictureList blur = blurSetLive.getValue();
        if (blur != null) {
            blur.clear();
        }

        PictureList dark = darkSetLive.getValue();
        if (dark != null) {
            dark.clear();
        }

        PictureList cluster = clusterSetLive.getValue();
        if (cluster != null) {
            cluster.clear();
        }

        Map<Integer, MediaThumbnail> thumbnails = thumbnailsLive.getValue();
        if (thumbnails != null) {
            thumbnails.clear();
        }

        Map<Integer, PictureItem> images = imagesLive.getValue();
        if (images != null) {
            images.clear();
        }
    }

    public void addToClusterSet(List<PictureItem> items) {
        synchronized (lock) {
            PictureList value = clusterSetLive.getValue();
            if (value != null) {
                value.setItems(items);
            } else {
                // The cluster set uses a sorted list type, while the other two sets use
                // SimplePictureList.
                value = new SortedPictureList(items);
                value.setType(2);
            }
            clusterSetLive.setValue(value);
        }
    }

    public LiveData<Map<Integer, PictureItem>> getImagesLive() {
        return imagesLive;
    }

    public LiveData<Map<Integer, MediaThumbnail>> getThumbnailsLive() {
        return thumbnailsLive;
    }

    public LiveData<PictureList> getBlurSetLive() {
        return blurSetLive;
    }

    public LiveData<PictureList> getDarkSetLive() {
        return darkSetLive;
    }

    public LiveData<PictureList> getClusterSetLive() {
        return clusterSetLive;
    }

    /**
     * Locks on the instance and, while changing the sets, on lock, so it excludes the add methods.
     * Throws when nothing was deleted; otherwise returns only the items really deleted, which may
     * be fewer than requested.
     */
    public synchronized PictureList deleteItems(List<PictureItem> items) {
        // The file deletion runs under the instance monitor but outside lock, so concurrent
        // deleteItems calls queue while the add methods can still proceed.
        List<PictureItem> deleted = helper.deleteLocalFiles(items);
        if (deleted.size() == 0) {
            throw new IllegalStateException("no files deleted");
        } else {
            synchronized (lock) {
                PictureList blurValue = blurSetLive.getValue();
                PictureList darkValue = darkSetLive.getValue();
                PictureList clusterValue = clusterSetLive.getValue();
                Map<Integer, PictureItem> images = imagesLive.getValue();
                // Only items really deleted are removed: asking for three and deleting two removes
                // those two from each set and from the image map, and returns a list of two.
                for (PictureItem item : deleted) {
                    if (blurValue != null) {
                        blurValue.removeItem(item);
                    }
                    if (darkValue != null) {
                        darkValue.removeItem(item);
                    }
                    if (clusterValue != null) {
                        clusterValue.removeItem(item);
                    }
                    if (images != null) {
                        images.remove(item.getId());
                    }
                }
                // postValue lets this run on a background thread; the four posts are delivered
                // separately.
                blurSetLive.postValue(blurValue);
                darkSetLive.postValue(darkValue);
                clusterSetLive.postValue(clusterValue);
                imagesLive.postValue(images);
            }
        }
        // No type is set on this list, unlike the three sets.
        return new SimplePictureList(deleted);
    }

    public void reset() {
        // Only returns the helper to IDLE; cached lists and maps stay unchanged.
        helper.reset();
    }

    /**
     * The instance field starts null and is assigned only by init.
     */
    private static class InstanceHolder {
        private static CleanerManager instance;
    }

}
