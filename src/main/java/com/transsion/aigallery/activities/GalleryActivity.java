/*
 * Main gallery screen. A splash view and an opaque background cover the layout until the
 * permission flow grants access. After that, the toolbar, a two-tab pager of pictures and albums,
 * and a back-stack listener are built once. Permissions are requested on every onStart, so the
 * viewsInitialized flag keeps a later grant from rebuilding views. Back presses go to the top
 * back-stack fragment first, and each back-stack change calls restoreFocus to hand the menu and
 * toolbar to whichever fragment is now on top.
 */
package com.transsion.aigallery.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.adapter.GalleryPageAdapter;
import com.transsion.aigallery.activities.fragment.AbsFragment;
import com.transsion.aigallery.activities.fragment.BackKeyListener;
import com.transsion.aigallery.activities.view.CustomTabLayout;
import com.transsion.aigallery.activities.view.WrapViewPager;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;

public class GalleryActivity extends AbsActivity {

    private ViewGroup rootGroup;
    private CustomTabLayout tabLayout;
    private WrapViewPager viewPager;
    private Toolbar toolbar;
    private GalleryPageAdapter pageAdapter;
    private View splashView;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Set on the first grant and never cleared, so the init steps run once per activity instance.
     */
    private boolean viewsInitialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        rootGroup = findViewById(R.id.rl_group);
        // Stays opaque until initViewPager switches it to transparent once content exists.
        rootGroup.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setupSplash();
    }

    @Override
    protected void onStart() {
        AppConfig.onGalleryStart();
        // Called on every start; the inherited pending flag keeps repeated starts during a request
        // down to one system request.
        requestPermissions();
        super.onStart();
    }

    @Override
    protected void onAllPermissionActualGranted(int requestCode) {
        // super starts the privacy prompt; the views below are built without waiting for its
        // answer.
        super.onAllPermissionActualGranted(requestCode);
        Log.d("AiGallery/GActivity", "<onAllPermissionActualGranted> isInitView:" + viewsInitialized);
        if (!viewsInitialized) {
            viewsInitialized = true;
            AppConfig.onGalleryReady();
            // The toolbar must exist before initViewPager, because the page adapter is given it.
            initToolbar();
            initViewPager();
            initBackStackListener();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // pageAdapter is set only after a grant, so the picker is released only when the pager was
        // built.
        if (viewPager != null && pageAdapter != null) {
            pageAdapter.releasePicker();
        }
        if (launchParams.isGetContent()) {
            finish();
        }
        if (backStackListener != null) {
            // Removed here so the manager stops calling restoreFocus once the activity is
            // destroyed.
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroy();
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.vp_gallery);
        pageAdapter = new GalleryPageAdapter(toolbar, this, getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // The options menu is rebuilt on every page change, so the menu matches the
                // selected page.
                GalleryActivity.this.invalidateOptionsMenu();
            }
        };
        viewPager.addOnPageChangeListener(changeListener);
        tabLayout = findViewById(R.id.tl_Group);
        tabLayout.setupWithViewPager(viewPager);
        // Tab titles are matched by order to the adapter's pages: pictures first, then albums.
        tabLayout.setupWithPageText(new int[]{R.string.tab_picture, R.string.tab_album});
        rootGroup.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void initBackStackListener() {
        backStackListener = this::restoreFocus;
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        if (!launchParams.isGetContent()) {
            // Outside picker mode, swiping between tabs is blocked while an action mode is shown
            // and unblocked when it finishes.
            viewPager.setBanScroll(true);
        } else {
            // In picker mode the pager stays scrollable and the tab layout is centered instead.
            if (tabLayout != null) tabLayout.applyCenteredLayout();
        }
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        if (!launchParams.isGetContent())
            viewPager.setBanScroll(false);
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // With fragments on the back stack, the top one may consume the press; otherwise the
        // default handling runs.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            final Fragment fragment = getCurrentFragment();
            if (fragment instanceof BackKeyListener) {
                if (((BackKeyListener)fragment).onBackPressed()) {
                    // has consumed
                    return;
                }
            } else
                Log.w("AiGallery/GActivity",
                        "Try calling onBackPressed(), but fragment is not an AbsFragment instance");
            // not consume, call super method
            try {
                // If the default back handling throws IllegalStateException, the back stack is
                // popped instead so the press still takes effect.
                super.onBackPressed();
            } catch (IllegalStateException ex) {
                fragmentManager.popBackStack();
            }
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException ex) {
                fragmentManager.popBackStack();
            }
        }
    }

    @Override
    public void restoreFocus() {
        // With an empty back stack, the pager's current page gets its menu and visibility back,
        // and the activity's toolbar is set up again only if that page had been hidden.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (viewPager != null && pageAdapter != null) {
                AbsFragment fragment = pageAdapter.getFragment(viewPager.getCurrentItem());
                Log.d("AiGallery/GActivity", "<restoreFocus()> pager fragment:" + fragment);
                if (!fragment.getUserVisibleHint()) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                    initToolbar();
                }
            }
        } else {
            // Otherwise the top back-stack fragment is made visible and, if it is a
            // BackKeyListener, sets up its own toolbar.
            final Fragment fragment = getCurrentFragment();
            Log.d("AiGallery/GActivity", "<restoreFocus()> byLast fragment:" + fragment);
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            if (fragment instanceof BackKeyListener)
                ((BackKeyListener)fragment).setupToolbar();
            else
                Log.w("AiGallery/GActivity",
                    "Try calling onAttachActionBar(), but fragment is not an AbsFragment instance");
        }
    }


    /**
     * Public entry so other code can hide the splash before its timeout.
     */
    public void hideSplash() {
        hideSplashView();
    }

    private void hideSplashView() {
        if (splashView.getVisibility() != View.GONE) {
            splashView.setVisibility(View.GONE);
        }
    }

    private void setupSplash() {
        splashView = findViewById(R.id.splash_log);
        Intent intent = getIntent();
        // A launcher start shows the splash for 3000 ms; any other start hides it at once.
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            // will launch from launcher
            MainApp.getMainHandler().postDelayed(this::onSplashTimeout, 3000);
        } else {
            hideSplashView();
        }
    }

    private void onSplashTimeout() {
        hideSplashView();
    }
}
