/*
 * Single-photo viewer that hosts one PhotoPagerFragment built from the intent's extras. The
 * fragment is added only when the window is attached and the storage permissions are held.
 * showPagerFragment is called from both events, so whichever comes second adds it. An intent with
 * no action or with ACTION_MAIN finishes the activity instead. Back presses and activity results
 * are passed on to the fragment.
 */
package com.transsion.aigallery.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.fragment.PhotoPagerFragment;
import com.transsion.aigallery.utils.PermissionHelper;

public class PhotoPagerActivity extends AbsActivity {
    private ViewGroup rootGroup;
    private PhotoPagerFragment pagerFragment;
    /**
     * Set in onAttachedToWindow; until then fragment commits are skipped.
     */
    private boolean attached;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        rootGroup = findViewById(R.id.rl_group);
        rootGroup.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // Launches marked with the isCamera extra raise the window brightness.
        if (getIntent().getBooleanExtra("isCamera", false)) {
            boostScreenBrightness();
        }
        // Requested once in onCreate, unlike GalleryActivity, which asks on each start.
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onAllPermissionActualGranted(int requestCode) {
        super.onAllPermissionActualGranted(requestCode);
        rootGroup.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        showPagerFragment();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        this.showPagerFragment();
    }

    private void showPagerFragment() {
        if (!attached) return;
        if (!PermissionHelper.hasPermission(this, getPermissions())) return;
        final Bundle extras = getIntent().getExtras();
        String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action)
                && !Intent.ACTION_MAIN.equals(action))
        {
            // The null check stops a second fragment when both triggers pass. commitNow adds the
            // fragment synchronously, so it exists before this method returns.
            if (pagerFragment == null) {
                pagerFragment = new PhotoPagerFragment();
                pagerFragment.setArguments(extras);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.ll_layout, pagerFragment)
                        .commitNow();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (this.pagerFragment != null) {
                // The fragment's handling runs first and the default back handling always follows.
                // If that throws IllegalStateException, the stack is popped and the activity
                // finishes.
                this.pagerFragment.onBackPressed();
            }
            super.onBackPressed();
        } catch (IllegalStateException e) {
            getSupportFragmentManager().popBackStack();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.pagerFragment != null)
            this.pagerFragment.onActivityResult(requestCode,resultCode,data);
    }

    public void boostScreenBrightness() {
        try {
            int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Puts the window halfway between the system brightness and full brightness. A setting
            // of 55 gives (55 + 255) / 2 / 255 ≈ 0.61, and 255 gives 1.0.
            lp.screenBrightness = (brightness + 255)/2.0f/255;
            getWindow().setAttributes(lp);
        } catch (Settings.SettingNotFoundException e) {
            // Without a system brightness value, the window keeps its default brightness.
            Log.w("AIGallery/PhotoActivity", "set screen brightness fail", e);
        }
    }
}
