package com.jalrelor.cleaner.view.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.jalrelor.cleaner.base.BaseViewModel;
import com.jalrelor.cleaner.data.CleanerRepository;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Home screen state: the three sets, the marked pictures they hold, which make the total, and the
 * media-store load that the scan starts from.
 */
public class HomeViewModel extends BaseViewModel {

    public HomeViewModel(CleanerRepository repository) {
        super(repository);
    }

    public LiveData<PictureList> getBlurSet() {
        return repository.observeBlurSets();
    }

    public LiveData<PictureList> getDarkSet() {
        return repository.observeDarkSets();
    }

    public LiveData<PictureList> getClusterSet() {
        return repository.observeClusterSets();
    }

    /**
     * The pictures the three sets hold, each once: the scan marked them. Read from the sets, not
     * from the images map, which a list screen's clearSelection reloads unmarked.
     */
    public LiveData<Map<Integer, PictureItem>> getMarkedPictures() {
        Map<Integer, PictureItem> marked = new HashMap<>();
        for (LiveData<PictureList> set : Arrays.asList(getBlurSet(), getDarkSet(), getClusterSet())) {
            if (set.getValue() != null) {
                for (PictureItem item : set.getValue().getItems()) {
                    marked.put(item.getId(), item);
                }
            }
        }
        return new MutableLiveData<>(marked);
    }

    /**
     * Runs on a worker thread. clearSelection re-queries the images and thumbnails
     * (CleanerManager.reload), which the engine reads when pictures are appended.
     */
    public void loadPictures() {
        repository.clearSelection();
    }

    public void release() {
        repository.resetState();
    }
}
