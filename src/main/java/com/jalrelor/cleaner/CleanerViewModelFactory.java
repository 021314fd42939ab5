/*
 * Creates the four screen view models for ViewModelProvider, each built around the one repository
 * this factory was given.
 */
package com.jalrelor.cleaner;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.jalrelor.cleaner.data.CleanerRepository;
import com.jalrelor.cleaner.view.clusterset.ClusterSetViewModel;
import com.jalrelor.cleaner.view.home.HomeViewModel;
import com.jalrelor.cleaner.view.simpleset.SimpleSetViewModel;
import com.jalrelor.cleaner.view.singlepicture.PicturePagerViewModel;

public class CleanerViewModelFactory implements ViewModelProvider.Factory {

    private CleanerRepository repository;

    public CleanerViewModelFactory(CleanerRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom is true when the requested class is the view model or one of its
        // supertypes, so the checks run in this order and a request for ViewModel itself yields a
        // HomeViewModel. Each call builds a new instance, and all instances share this factory's
        // repository.
        if (modelClass.isAssignableFrom(HomeViewModel.class)) {
            return (T) new HomeViewModel(repository);
        }
        if (modelClass.isAssignableFrom(SimpleSetViewModel.class)) {
            return (T) new SimpleSetViewModel(repository);
        }
        if (modelClass.isAssignableFrom(ClusterSetViewModel.class)) {
            return (T) new ClusterSetViewModel(repository);
        }
        if (modelClass.isAssignableFrom(PicturePagerViewModel.class)) {
            return (T) new PicturePagerViewModel(repository);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
