/*
 * Shared base for the gallery's activities. It configures the window from the launching intent
 * before the activity is created, and it keeps the action-mode controller and launch configuration
 * that subclasses and fragments read. It also ties teardown of MainApp to the permission flow.
 * setupWindow builds launchParams, so getLaunchParams returns null until onCreate has run, and a
 * grant seen while MainApp reports status 0 makes this activity release MainApp in onDestroy.
 */
package com.transsion.aigallery.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.ActionConfig;
import com.transsion.aigallery.activities.action.ActionModeController;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.BarUtils;

import java.util.List;

public abstract class AbsActivity extends BasePermissionsActivity {
    private static String TAG = "AiGallery/AbsActivity";
    /**
     * Storage read and write are the permissions that the inherited permission flow requests and
     * checks for every subclass.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    protected ActionModeController delegate;
    protected ActionConfig launchParams;

    protected boolean needsRelease = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        BarUtils.hasNavigationBar(this);
        // Clearing the bundle before super.onCreate stops the framework from restoring saved
        // fragments or view state, so each recreation starts from the intent alone.
        if (savedInstanceState != null) savedInstanceState.clear();
        // Runs before super.onCreate and before any subclass calls setContentView, because window
        // features such as the action-mode overlay must be requested before content is installed.
        setupWindow();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && delegate != null && delegate.isShowing())
        {
            View actionBar = this.getWindow().getDecorView();
            // While an action mode is showing, a hidden decor view is made
            // visible and insets are re-dispatched. getRootWindowInsets needs API 23, hence the
            // version check.
            if (actionBar.getVisibility() != View.VISIBLE) {
                actionBar.setVisibility(View.VISIBLE);
                actionBar.dispatchApplyWindowInsets(actionBar.getRootWindowInsets());
            }
        }
    }

    protected void setupWindow() {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
        }
        launchParams = new ActionConfig(getIntent());
        // Picker launches (get-content) keep the action mode in its own space and get an opaque
        // primary background. Other launches let the action mode overlay content on a transparent
        // window.
        if (!launchParams.isGetContent())
            supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        if (launchParams.isGetContent())
            getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
        else
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onAllPermissionActualGranted(final int requestCode) {
        super.onAllPermissionActualGranted(requestCode);
        if (MainApp.getInstance().getStatus() == 0) {
            // Set only here, so MainApp is released only by an activity that saw a grant while its
            // status was 0.
            needsRelease = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (delegate != null) delegate.release();
        if (needsRelease) {
            MainApp.getInstance().release();
            // Cleared after the release so MainApp is released once per activity.
            needsRelease = false;
        }
        super.onDestroy();
    }

    public void setDelegate(ActionModeController delegate) {
        this.delegate = delegate;
    }

    public ActionModeController getActionModeController() {
        return delegate;
    }

    @Override
    protected String[] getPermissions() {
        return PERMISSIONS;
    }

    public ActionConfig getLaunchParams() {
        return launchParams;
    }

    public Fragment getCurrentFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final List<Fragment> fragmentList = fragmentManager.getFragments();
        // Returns the most recently added fragment and needs at least one fragment in the manager.
        return fragmentList.get(fragmentList.size() - 1);
    }

    /**
     * Empty default. GalleryActivity overrides it to hand focus back to the visible fragment.
     */
    public void restoreFocus() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
