/*
 * Adds a delete entry to the bottom menu that first asks for confirmation, then hands the selected
 * items to the data manager's cluster delete. Progress from that delete comes back through
 * callbacks. Each callback posts its dialog work through the main handler. A progress dialog is
 * shown and updated only for large deletes, and it is dismissed before change listeners are
 * notified.
 */
package com.transsion.aigallery.activities.action;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.dialog.ConfirmDialogFragment;
import com.transsion.aigallery.activities.dialog.ProgressDialogFragment;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.List;

public class DeleteMenu extends SimpleMenu {

    /**
     * Kept so that release() can dismiss a confirmation dialog that is still open.
     */
    ConfirmDialogFragment dialog;

    public DeleteMenu(FragmentActionHost host) {
        super(host);
    }


    @Override
    public void bindView(ViewGroup menuView) {
        super.bindView(menuView);
        ImageView ivIcon = menuView.findViewById(R.id.iv_icon);
        ivIcon.setImageResource(R.drawable.ic_aigallery_delete);
        TextView tvTitle = menuView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.str_delete);
    }

    @Override
    protected void updateEnabled(ViewGroup menuView, int count) {
        // A zero or negative selection count disables the entry, and any positive count enables
        // it.
        if (count <= 0) {
            menuView.setEnabled(false);
        } else {
            menuView.setEnabled(true);
        }
    }

    @Override
    protected void runAction(List<MediaItem> items) {
        // Does nothing for a null or empty list, or when no host is attached.
        if (items != null && items.size() > 0 && host != null) {
            dialog = ConfirmDialogFragment.create()
                    .setMessage(activity.getString(R.string.delete_file_message_tmp))
                    .setConfirmListener((dialog1, which) -> deleteFiles(items, dialog1, which));
            // For 10 or more items the dialog gets a warning title and a 5000 ms countdown; 9
            // items get the plain dialog.
            if (items.size() > 9) {
                dialog.setTitle(getString(R.string.str_dangerous_operation))
                        .setCountDown(5 * 1000L);
            }
            dialog.showSafely(getFragmentManager());
        }
    }

    /**
     * Runs from the confirm button. It sets result code -1 before the delete starts, and passes
     * the host album, the items and a callback that drives the progress UI.
     */
    private void deleteFiles(List<MediaItem> items, DialogInterface dialog, int which) {
        AnalyticsLogger.logDelete();
        host.setResultCode(-1);
        MediaDataManager mdm = MainApp.getInstance().getDataManager();
        mdm.startClusterDelete(host.getAlbum(), items, new MediaDataManager.ClusterDeleteCallback() {

            @Override
            public void onPrepare(int clusterSize) {
                // For example, a clusterSize of 30 shows a dialog whose maximum is items.size(),
                // while 29 shows none.
                if (clusterSize >= 30) {
                    MainApp.getMainHandler().post(() -> showDeleteProgress(items));
                }
            }

            private void showDeleteProgress(List<MediaItem> items) {
                ProgressDialogFragment.newInstance()
                        .setTitle(getString(R.string.str_delete))
                        .setMax(items.size())
                        .setCancelable(false, null)
                        .showNowSafely(getFragmentManager());
            }

            @Override
            public void onItemDeleted(int cluserSize, int currentPosition, int totalCount) {
                // Uses the same 30 threshold as onPrepare, so updates go only to a dialog that
                // was shown.
                if (totalCount >= 30 && getFragmentManager() != null) {
                    // The update is skipped when no fragment manager is available.
                    MainApp.getMainHandler().post(() -> updateProgress(currentPosition));
                }
            }

            private void updateProgress(int currentPosition) {
                // Adds one, so position 0 is shown as progress 1.
                ProgressDialogFragment.updateProgress(getFragmentManager(), currentPosition + 1);
            }

            @Override
            public void onDone(int clusterSize, int totalCount) {
                // Posted like the other callbacks, so the dismissal and the change notice run
                // through the main handler.
                MainApp.getMainHandler().post(() -> finishDelete(totalCount));
            }

            private void finishDelete(int totalCount) {
                // The dialog is dismissed only for totals of 30 or more, matching the case where
                // progress updates were sent.
                if (totalCount >= 30) {
                    ProgressDialogFragment.dismissDialog(getFragmentManager());
                }
                ChangeTracker.getInstance().notifyChangedAsync();
            }
        });
    }

    /**
     * Dismisses with state loss allowed, so release can run after the activity has saved its
     * state.
     */
    @Override
    public void release() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
        super.release();
    }
}
