package com.jalrelor.cleaner.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalrelor.cleaner.repo.local.CleanerManager;
import com.jalrelor.cleaner.util.Analytics;
import com.jalrelor.cleaner.view.home.HomeActivity;

/**
 * Entry of the cleaner, started by the gallery's clean menu: sets up the cleaner's singletons and
 * opens the home screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CleanerManager.init(this);
        Analytics.init(this);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
