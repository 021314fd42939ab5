/*
 * Thin view model whose three methods each forward one call to CleanerRepository.
 */
package com.jalrelor.cleaner.view.clusterset;

import androidx.lifecycle.LiveData;

import com.jalrelor.cleaner.base.BaseViewModel;
import com.jalrelor.cleaner.data.CleanerRepository;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;

import java.util.List;

/**
 * Connects the detail screen to the repository's cluster-set stream, deletion and state reset.
 */
public class ClusterSetViewModel extends BaseViewModel {

    public ClusterSetViewModel(CleanerRepository repository) {
        super(repository);
    }

    public LiveData<PictureList> getClusterSet() {
        return this.repository.observeClusterSets();
    }

    /**
     * Called from the detail screen's worker task, so the repository call runs off the main
     * thread; the returned PictureList supplies the freed size.
     */
    public PictureList removePictures(List<PictureItem> items) {
        return repository.deleteItems(items);
    }

    public void release() {
        this.repository.resetState();
    }
}
