/*
 * Passes the repository's three observable picture groups and its two removal calls to the picture
 * pager, with no state or logic of its own.
 */
package com.jalrelor.cleaner.view.singlepicture;

import androidx.lifecycle.LiveData;

import com.jalrelor.cleaner.base.BaseViewModel;
import com.jalrelor.cleaner.data.CleanerRepository;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;

public class PicturePagerViewModel extends BaseViewModel {

    public PicturePagerViewModel(CleanerRepository repository) {
        super(repository);
    }

    public LiveData<PictureList> getBlurSet() {
        return repository.observeBlurSets();
    }

    /**
     * Returns the repository's result unchanged; the activity treats null as a failed delete.
     */
    public PictureItem deleteItem(PictureItem item) {
        return repository.removeItem(item);
    }

    public void deleteItemAt(int type, int index) {
        repository.updateSetItem(type, index);
    }

    public LiveData<PictureList> getDarkSet() {
        return repository.observeDarkSets();
    }

    public LiveData<PictureList> getSimilarItems() {
        return repository.observeClusterSets();
    }
}
