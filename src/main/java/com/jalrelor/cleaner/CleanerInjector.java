/*
 * Builds a repository over the CleanerManager singleton and a view-model factory around a new
 * repository on each call; CleanerManager.init must run first, or the repository wraps null.
 */
package com.jalrelor.cleaner;

import com.jalrelor.cleaner.data.CleanerRepository;
import com.jalrelor.cleaner.repo.local.CleanerManager;

public class CleanerInjector {

    public static CleanerRepository createCleanerRepository() {
        return new CleanerRepository(CleanerManager.getInstance());
    }

    public static CleanerViewModelFactory createViewModelFactory() {
        return new CleanerViewModelFactory(createCleanerRepository());
    }

}
