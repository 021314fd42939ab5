package com.jalrelor.cleaner.view.home;

import androidx.lifecycle.LiveData;

import com.jalrelor.cleaner.base.BaseViewModel;
import com.jalrelor.cleaner.data.CleanerRepository;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;

import java.util.Map;

/**
 * Home screen state: the three sets, the pictures map whose marked items make the total, and the
 * media-store load that the scan starts from.
 */
public class HomeViewModel extends BaseViewModel {

    public HomeViewModel(CleanerRepository repository) {
        super(repository);
    }

    public LiveData<PictureList> getBlurSet() {
        return repository.observeSimpleSets();
    }

    public LiveData<PictureList> getDarkSet() {
        return repository.observeClusterSets();
    }

    public LiveData<PictureList> getClusterSet() {
        return repository.observePictureSets();
    }

    public LiveData<Map<Integer, PictureItem>> getMarkedPictures() {
        return repository.observeImages();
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
