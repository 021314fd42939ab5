/*
 * Common base that registers each activity with ComponentRegistry for its whole created lifetime
 * and runs an analytics session from onStart to onStop, so every subclass gets both.
 */
package com.transsion.aigallery.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.transsion.aigallery.arch.component.ComponentListener;
import com.transsion.aigallery.arch.component.ComponentRegistry;
import com.transsion.aigallery.utils.AnalyticsLogger;

public abstract class BaseActivity extends AppCompatActivity implements ComponentListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentRegistry.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.startFlurrySession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsLogger.endFlurrySession(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy mirrors the registration done after super.onCreate.
        ComponentRegistry.unregister(this);
        super.onDestroy();
    }
}
