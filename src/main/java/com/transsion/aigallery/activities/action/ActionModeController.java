/*
 * Runs the selection action mode bar. showActionMode installs a custom view with two buttons; the
 * left one runs CancelAction, the right one runs ConfirmAction, and closing the mode runs
 * ConfirmSelectMenu. updateTitle must be called after each selection change. It gives the list to
 * the confirm action, then rebuilds the title and the right button's state from the data manager.
 * hideActionMode ends the mode and release frees the three handlers. The bar is built in one of
 * two looks, depending on whether the launch config is a content-picking flow.
 */
package com.transsion.aigallery.activities.action;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.AbsActivity;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;

import java.util.ArrayList;
import java.util.List;

/**
 * control action mode
 */
public class ActionModeController {
    private FragmentActionHost host;
    /**
     * Null whenever the mode is not on screen; isShowing and updateTitle depend on this.
     */
    private ActionMode actionMode;
    private AbsActivity activity;
    private ViewGroup customView;
    private ImageView leftButton;
    private TextView titleView;
    private ImageView rightButton;
    private ConfirmAction confirmAction;
    private CancelAction cancelAction;
    private ConfirmSelectMenu clearSelectionAction;
    private ActionConfig config;

    /**
     * All three handlers are built at once with the same host, so they share its activity and
     * launch config.
     */
    public ActionModeController(FragmentActionHost host) {
        this.host = host;
        activity = host.getActivity();
        this.config = host.getConfig();
        cancelAction = new CancelAction(host);
        confirmAction = new ConfirmAction(host);
        clearSelectionAction = new ConfirmSelectMenu(host);
    }

    public void showActionMode() {
        actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
            @SuppressLint("InflateParams")
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflated without a parent view, which is why the InflateParams lint warning is
                // suppressed.
                customView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.action_model_custom_view, null, false);
                mode.setCustomView(customView);
                leftButton = customView.findViewById(R.id.iv_left);
                titleView = customView.findViewById(R.id.tv_title);
                rightButton = customView.findViewById(R.id.iv_right);
                // Picking flows show cancel and OK buttons with a centred title. Browsing shows a
                // back arrow, a select-all style checkbox and a title aligned to the start.
                if (config.isGetContent()) {
                    leftButton.setImageResource(R.drawable.ic_a_cancel);
                    rightButton.setImageResource(R.drawable.ic_a_ok);
                    titleView.setGravity(Gravity.CENTER);
                } else {
                    leftButton.setImageResource(R.drawable.ic_back);
                    rightButton.setImageResource(R.drawable.os_checkbox_unchecked);
                    titleView.setGravity(Gravity.START);
                }
                leftButton.setOnClickListener(view -> onCancelClicked(view));
                rightButton.setOnClickListener(view -> onConfirmClicked(view));

                return true;
            }

            private void onCancelClicked(View view) {
                cancelAction.execute();
            }
            private void onConfirmClicked(View view) {
                confirmAction.execute();
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whenever the mode ends, including when hideActionMode calls finish.
                if (clearSelectionAction != null) {
                    clearSelectionAction.execute();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Menu items are not used; the custom view's buttons handle every click.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }
        });
    }


    /**
     * Works out the title text and the right button's state from the current selection count and
     * the launch config.
     */
    public void updateTitle(List<MediaItem> list) {
        MediaDataManager dm = MainApp.getInstance().getDataManager();
        if (confirmAction != null) {
            // The list is handed over before the showing check, so the confirm action stays
            // current even while the bar is hidden.
            confirmAction.setItems(list);
        }
        if (actionMode != null) {
            int flags = host.getFlags();
            final String title;
            // Same branch as FragmentActionHost.loadItems. Browsing, or picking with flags 0,
            // counts the album's cluster items; otherwise it counts the picker items for those
            // flags.
            if (!config.isGetContent() || flags == 0) {
                ArrayList<MediaItem> items = dm.getClusterItems(host.getAlbum());
                int count = items != null ? items.size() : 0;
                // The checkbox shows as checked when the data manager reports the album's cluster
                // as loaded.
                if (dm.isClusterLoaded(host.getAlbum())) {
                    rightButton.setImageResource(R.drawable.os_checkbox_checked);
                } else {
                    rightButton.setImageResource(R.drawable.os_checkbox_unchecked);
                }
                // A count of 0 shows the please-select prompt; otherwise the count is formatted
                // into the hint, e.g. 5.
                title = (count == 0) ? activity.getString(R.string.str_please_select) : activity.getString(R.string.str_select_hint, count);
            } else {
                ArrayList<MediaItem> targetItems = dm.getPickerItems(flags);
                int count = (targetItems != null) ? targetItems.size() : 0;
                // The floor/ceiling hint appears only when the ceiling is bounded. Example: a
                // puzzle launch with floor 2, ceiling 9 and 3 selected gives str_limit_hint(2, 9,
                // 3).
                if (config.getSelectCeiling() != Integer.MAX_VALUE) {
                    if (count == 0) {
                        title = activity.getString(R.string.str_select_limit_hint,
                            config.getSelectFloor(), config.getSelectCeiling());
                    } else {
                        title = activity.getString(R.string.str_limit_hint,
                            config.getSelectFloor(), config.getSelectCeiling(), count);
                    }
                } else {
                    if (count == 0) {
                        title = activity.getString(R.string.str_please_select);
                    } else {
                        title = activity.getString(R.string.str_select_hint, count);
                    }
                }
                // The ceiling is not checked here, only the floor. With floor 2 and 1 item
                // selected, 2 > 1, so the button is dimmed to 0.5 and disabled; at 2 items it is
                // enabled again. With the default floor of 1, only an empty selection disables it.
                if (config.getSelectFloor() > count) {
                    rightButton.setAlpha(0.5f);
                    rightButton.setEnabled(false);
                } else {
                    rightButton.setAlpha(1f);
                    rightButton.setEnabled(true);
                }
            }
            titleView.setText(title);
        }
    }

    public void hideActionMode() {
        if (actionMode != null) {
            // finish triggers onDestroyActionMode, so the clear-selection handler runs before the
            // reference is cleared.
            actionMode.finish();
            actionMode = null;
        }
    }

    public boolean isShowing() {
        return actionMode != null;
    }

    /**
     * Releases the handlers so they drop their host, activity and list references.
     */
    public void release() {
        if (confirmAction != null) {
            confirmAction.release();
            confirmAction = null;
        }
        if (cancelAction != null) {
            cancelAction.release();
            cancelAction = null;
        }
        if (clearSelectionAction != null) {
            clearSelectionAction.release();
        }
    }
}
