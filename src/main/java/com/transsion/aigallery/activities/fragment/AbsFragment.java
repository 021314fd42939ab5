/*
 * Base fragment that inflates the layout named by its subclass's @LayoutId, sets up a toolbar and
 * routes options-menu ids to registered ActionHandlers. onAttach stores the host activity and its
 * launch config, which onCreateView needs. onCreateView then runs initData, where the subclass
 * must set dataModel, before registerActions and the BottomMenuPopup use it. applyBarFlags is the
 * one switch for status-bar tint, toolbar slide in or out and the bottom popup; action mode and
 * showBar/hideBar go through it. notifyItemsChanged passes item changes to the popup, every
 * handler and the action-mode title.
 */
package com.transsion.aigallery.activities.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.AbsActivity;
import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.activities.action.ActionConfig;
import com.transsion.aigallery.activities.action.ActionHandler;
import com.transsion.aigallery.activities.action.ActionModeController;
import com.transsion.aigallery.activities.action.BottomMenuItem;
import com.transsion.aigallery.activities.action.BottomMenuPopup;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.view.AppToolBar;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.utils.BarUtils;
import com.transsion.aigallery.utils.ScreenUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Iterator;
import java.util.List;

/**
 * The Abstract Class of fragment, each view of fragment can provide options menu. The action menu button
 * will be attached to screen bottom.
 */
public abstract class AbsFragment extends Fragment implements BackKeyListener {
    /**
     * Set through setToolbar before the view is created when the host supplies a toolbar;
     * otherwise onCreateView fills it with the layout's own toolbar.
     */
    protected Toolbar toolbar;
    /**
     * True only when a toolbar was given before inflation; then setupToolbar and subclass title
     * setters leave the action bar alone.
     */
    protected boolean toolbarAttached;
    protected View contentView;
    protected AbsActivity activity;
    protected ActionConfig actionConfig;
    protected BottomMenuPopup actionPopup;
    /**
     * Must be assigned by the subclass in initData, because registerActions and the
     * BottomMenuPopup constructor read it right after.
     */
    protected FragmentActionHost dataModel;
    /**
     * Shared with the activity through getActionModeController/setDelegate, so one controller
     * serves the fragment and its host.
     */
    private ActionModeController actionMode;
    protected int pickerId = 0;

    /**
     * Maps menu item id to its handler: filled by registerActions, looked up in
     * onOptionsItemSelected, fed items by notifyItemsChanged, released in onDestroy.
     */
    private ArrayMap<Integer, ActionHandler> actionMap = new ArrayMap<>();

    /**
     * Set when a toolbar show or hide animation starts, not when it ends.
     */
    protected boolean barVisible;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read from the runtime subclass, so a subclass without @LayoutId fails here before
        // anything is inflated.
        LayoutId layoutId = getClass().getAnnotation(LayoutId.class);
        if (layoutId == null) {
            throw new NullPointerException("");
        }

        if (activity instanceof GalleryActivity) {
            ScreenUtils.setupWindow(activity, 0L);
        }

        setHasOptionsMenu(true);
        contentView = LayoutInflater.from(getContext()).inflate(layoutId.layoutRes(), container, false);

        // findView searches contentView, so this must follow inflation.
        Toolbar layoutToolbar = findView(R.id.toolbar);
        // A non-null toolbar here can only come from an earlier setToolbar call.
        toolbarAttached = toolbar != null;

        if (toolbarAttached) {
            // a toolbar was supplied by the host, hide the one of this layout.
            layoutToolbar.setVisibility(View.GONE);
        } else {
            toolbar = layoutToolbar;
            setupToolbar();
        }

        if (toolbar instanceof AppToolBar && actionConfig.isGetContent()) {
            ((AppToolBar) toolbar).setIgnoreAutoMargin(false);
        }
        if (actionConfig.isGetContent()) {
            toolbar.setBackgroundResource(R.color.colorPrimaryDark);
        } else {
            toolbar.setBackgroundResource(R.drawable.bg_toolbar);
        }

        // initData must run before registerActions and the popup, which both take dataModel.
        initData(savedInstanceState);
        registerActions(actionMap);
        actionPopup = new BottomMenuPopup(dataModel);
        // Default bar state is flags 6: dark status bar and toolbar slid into view.
        showDefaultBar();

        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup offset depends on orientation, so it is recomputed on every configuration
        // change.
        updatePopupPosition();
    }

    @Override
    public void onDestroy() {
        // Each handler is released and the map emptied, so later menu clicks find no handler.
        if (actionMap != null) {
            Iterator<Integer> iterator = actionMap.keySet().iterator();
            while (iterator.hasNext()) {
                ActionHandler handler = actionMap.get(iterator.next());
                if (handler != null) {
                    handler.release();
                }
            }
            actionMap.clear();
        }

        if (actionPopup != null) {
            actionPopup.clearItems();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AbsActivity; any other context fails with ClassCastException.
        this.activity = (AbsActivity)context;
        this.actionConfig = activity.getLaunchParams();
    }

    public abstract void initData(Bundle savedBundle);

    public void showDefaultBar() {
       showBar();
    }

    @Override
    public void setupToolbar() {
        // Only the layout's own toolbar becomes the support action bar, with home-as-up and title
        // enabled.
        if (!toolbarAttached) {
            activity.setSupportActionBar(this.toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids with no registered handler are ignored. False is returned even after a handler ran,
        // so the click is never reported as consumed.
        final ActionHandler handler = actionMap.get(item.getItemId());
        if (handler != null) {
            handler.execute();
        }
        return false;
    }

    public void notifyItemsChanged(List<MediaItem> items) {
        // The popup is refreshed only while showing; handlers and the action-mode title always get
        // the new items.
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.updateItems(items);
        }

        Iterator<Integer> iterator = actionMap.keySet().iterator();
        while (iterator.hasNext()) {
            ActionHandler handler = actionMap.get(iterator.next());
            if (handler != null) {
                handler.setItems(items);
            }
        }

        if (actionMode != null) {
            actionMode.updateTitle(items);
        }
    }

    /**
     * Hook with an empty default; subclasses put id-to-handler pairs into map.
     */
    public void registerActions(ArrayMap<Integer, ActionHandler> map) {
    }

    //---------------------------------------BottomMenuPopup------------------------------------------
    //List<BottomMenuItem> add bottom menu popup items
    public boolean addMenuItems(List<BottomMenuItem> list) {
        // Default adds no bottom popup items and reports false; subclasses append items and return
        // true.
        return false;
    }

    public void enableActionMode() {
        Log.d("AiGallery/AbsFragment", "<enableActionModel> mActionConfig:" + actionConfig);
        // Flag 16 shows the bottom popup, except in get-content mode.
        if (!actionConfig.isGetContent()) {
            applyBarFlags(16);
        }
        // An existing controller on the activity is reused as is. Only a newly created one is set
        // as delegate and shown.
        actionMode = activity.getActionModeController();
        if (actionMode == null) {
            actionMode = new ActionModeController(dataModel);
            activity.setDelegate(actionMode);
            actionMode.showActionMode();
        }
    }

    public void disableActionMode() {
        Log.d("AiGallery/AbsFragment", "<disableActionModel> mActionConfig:" + actionConfig);
        if (!actionConfig.isGetContent()) {
            // Flag 32 dismisses the bottom popup; then the controller is hidden and the activity
            // delegate cleared.
            applyBarFlags(32);
        }
        if (actionMode != null) {
            actionMode.hideActionMode();
            actionMode = null;
            activity.setDelegate(null);
        }
    }

    public void setToolbar(Toolbar toolbar) {
        // Has effect only before onCreateView, where toolbar being non-null marks it as
        // host-supplied.
        this.toolbar = toolbar;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void refreshSelection() {
    }

    public <T extends View> T findView(@IdRes int resId) {
        // Returns null when the id is not in the layout; the cast to T is unchecked.
        return contentView.findViewById(resId);
    }

    /**
     * Dismisses the current dialog fragment, if any, and goes back.
     */
    public void dismissDialogAndBack() {
        if (activity != null) {
            Fragment fragment = activity.getCurrentFragment();

            if (fragment instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) fragment;
                // Dismissing with state loss allowed also works after the activity saved its
                // state; back is pressed whether or not a dialog was found.
                dialog.dismissAllowingStateLoss();
            }
            activity.onBackPressed();
        }
    }

    /**
     * Dismisses the current dialog fragment, if any, and goes back.
     */
    public void dismissDialogAndGoBack() {
        if (activity != null) {
            Fragment fragment = activity.getCurrentFragment();
            if (fragment instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) fragment;
                dialog.dismissAllowingStateLoss();
            }
            activity.onBackPressed();
        }
    }

    /**
     * according to flag, set the bar status.
     */
    public void applyBarFlags(int flags) {
        if ((flags & 1) == 1) {
            // make status bar light
            ScreenUtils.setLightStatusBar(true, activity);
        }
        if ((flags & 2) == 2) {
            // make status bar dark
            ScreenUtils.setLightStatusBar(false, activity);
        }
        if ((flags & 4) == 4 && toolbar != null) {
            barVisible = true;
            toolbar.requestLayout();

            float curTrans = toolbar.getTranslationY();
            // Starting from the current translation lets an interrupted slide continue;
            // auto-cancel stops any other running animator on the same property.
            ObjectAnimator enter = ObjectAnimator.ofFloat(toolbar, "translationY", curTrans, 0f);
            enter.setDuration(500);
            enter.setAutoCancel(true);
            enter.addListener(animatorListener);
            enter.start();
        }

        if ((flags & 8) == 8 && toolbar != null) {
            barVisible = false;
            float curTrans = toolbar.getTranslationY();
            // Moving up by toolbar plus status-bar height takes the bar fully off screen, e.g. 56
            // + 24 gives a target of -80.
            int allHeight = toolbar.getHeight() + BarUtils.getStatusBarHeight(activity);
            ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(toolbar, "translationY", curTrans, -allHeight);
            hideAnimator.addListener(animatorListener);
            hideAnimator.setDuration(200);
            hideAnimator.setAutoCancel(true);
            hideAnimator.start();
        }

        if ((flags & 16) == 16
                && actionPopup != null && !actionPopup.isShowing()) {
            actionPopup.showAtBottom();
            // The popup offset is applied right after it appears.
            updatePopupPosition();
        }

        if ((flags & 32) == 32 && actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
    }

    public void showBar() {
        Log.d("AiGallery/AbsFragment", "<showBar()>");
        // 6 = 2|4: dark status bar, toolbar shown.
        applyBarFlags(6);
    }

    public void hideBar() {
        Log.d("AiGallery/AbsFragment", "<showBar()>");
        // 9 = 1|8: light status bar, toolbar hidden.
        applyBarFlags(9);
    }

    private void updatePopupPosition() {
        // Landscape uses y offset 0 with clipping off; portrait uses the navigation-bar height as
        // y offset with clipping on.
        final int pos = activity.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == pos) {
            actionPopup.setClippingEnabled(false);
            actionPopup.update(0, 0, actionPopup.getWidth(), actionPopup.getHeight());
        } else {
            actionPopup.setClippingEnabled(true);
            actionPopup.update(0, BarUtils.getNavigationBarHeight(activity), actionPopup.getWidth(), actionPopup.getHeight());
        }
    }

    /**
     * Closes any open overflow menu at animation start and end so it does not stay open while the
     * toolbar moves; the start callback also detaches all listeners from that animator.
     */
    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (toolbar != null) {
                toolbar.hideOverflowMenu();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            if (toolbar != null) {
                toolbar.hideOverflowMenu();
            }
            animation.removeAllListeners();
        }
    };

    /**
     * Runtime retention is needed because onCreateView reads the annotation with getAnnotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface LayoutId {
        int layoutRes();
    }
}
