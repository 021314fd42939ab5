/*
 * Thin view model for the simple-set screen that hands each call to the shared repository: it
 * returns the blur or dark LiveData, deletes the given items, and clears the selection.
 */
package com.jalrelor.cleaner.view.simpleset;

import androidx.lifecycle.LiveData;

import com.jalrelor.cleaner.data.CleanerRepository;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;
import com.jalrelor.cleaner.base.BaseViewModel;

import java.util.List;

/**
 * SimpleSet View Model
 */
public class SimpleSetViewModel extends BaseViewModel {

  public SimpleSetViewModel(CleanerRepository repository) { super(repository); }

  public LiveData<PictureList> getBlurSet() { return repository.observeBlurSets(); }

  public PictureList deleteItems(List<PictureItem> deleteList) {
    // Runs the repository delete in the caller's thread; the detail screen calls it from its
    // IO-pool task.
    return repository.deleteItems(deleteList);
  }

  public LiveData<PictureList> getDarkSet() { return repository.observeDarkSets(); }

  public void clearSelection() {
    repository.clearSelection();
  }
}
