/*
 * Base ViewModel that stores the CleanerRepository given at construction in a protected field for
 * subclasses; onCleared only defers to the framework.
 */
package com.jalrelor.cleaner.base;

import androidx.lifecycle.ViewModel;

import com.jalrelor.cleaner.data.CleanerRepository;

public class BaseViewModel extends ViewModel {

    protected CleanerRepository repository;

    public BaseViewModel(CleanerRepository repository) {
        this.repository = repository;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
