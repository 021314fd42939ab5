/*
 * Shows a progress dialog with a bar and a fraction text, built from the title, max and cancel
 * flag set before creation. It cannot be cancelled unless setCancelable passes true. Progress may
 * arrive before or after the views exist. setProgress always stores the value but touches views
 * only once they are inflated and the fragment is attached, while onCreateDialog renders whatever
 * was stored. Static helpers find the instance by its simple class name and post dismissal or
 * progress updates to MainApp's handler, so callers need only a FragmentManager.
 */
package com.transsion.aigallery.activities.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.transsion.aigallery.R;
import com.transsion.aigallery.main.MainApp;
import com.transsion.widgetslib.dialog.PromptDialog;

public class ProgressDialogFragment extends BaseDialogFragment {
    private String title;
    private OnCancelListener listener;
    private boolean cancelable;
    private int max;
    private int progress;
    private ProgressBar progressBar;
    private TextView messageView;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public ProgressDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * @param cancelable whether the dialog can be cancelled
     * @param listener   called when the dialog is cancelled
     * @return return current instance
     */
    public ProgressDialogFragment setCancelable(boolean cancelable, OnCancelListener listener) {
        this.cancelable = cancelable;
        this.listener = listener;
        return this;
    }

    public ProgressDialogFragment setMax(int max) {
        this.max = max;
        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_progress_dialog, null);
        progressBar = view.findViewById(R.id.pb_progress_dialog);
        messageView = view.findViewById(R.id.tv_progress_bar);

        progressBar.setMax(max);
        // Renders any progress stored before creation rather than starting from zero.
        messageView.setText(formatProgress(progress));

        PromptDialog dialog = new PromptDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setCancelable(cancelable)
                .create();
        // Outside touches follow the same flag that the builder received for cancelling.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnKeyListener(ProgressDialogFragment::isBackKey);
        return dialog;
    }

    // Consumes the first back key press so it does not close the dialog
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean isBackKey;
        isBackKey = keyCode == KeyEvent.KEYCODE_BACK;
        // Returning true consumes the event. The key-down and key-up of one press both have repeat
        // count 0, while auto-repeats of a held key pass through.
        isBackKey = isBackKey && event.getRepeatCount() == 0;
        return isBackKey;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the title, cancel flag, max and progress under keys prefixed with progress:.
        outState.putString("progress:title", title);
        outState.putBoolean("progress:cancelable", cancelable);
        outState.putInt("progress:total", max);
        outState.putInt("progress:progress", progress);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Only cancellation reaches this. Closing through dismissDialog uses
        // dismissAllowingStateLoss, which does not cancel, so the listener is not called then.
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setProgress(final int progress) {
        // Stored first so that a value set before the views exist is still shown when
        // onCreateDialog runs.
        this.progress = progress;

        if (getContext() == null || messageView == null || progressBar == null) {
            return;
        }

        // The bar is clamped but the text is not. Example: with max 10 and progress 12, the bar
        // sits at 10 while the text is formatted from 12 and 10.
        progressBar.setProgress(this.progress > max ? max : this.progress);
        messageView.setText(formatProgress(this.progress));
    }

    private String formatProgress(int progress) {
        return getString(R.string.str_fraction, progress, max);
    }

    public static void dismissDialog(FragmentManager manager) {
        Fragment tmp = manager.findFragmentByTag(ProgressDialogFragment.class.getSimpleName());
        if (tmp != null) {
            // Posted to the handler, so dismissal happens later on that handler's thread, not
            // inside the caller. The state-loss variant lets it proceed even after the activity
            // has saved its state.
            MainApp.getHandler().post(((ProgressDialogFragment) tmp)::dismissAllowingStateLoss);
        }
    }

    public static void updateProgress(FragmentManager manager, int progress) {
        Fragment tmp = manager.findFragmentByTag(ProgressDialogFragment.class.getSimpleName());
        if (tmp != null) {
            // Does nothing when no fragment is registered under the tag. Otherwise the update runs
            // later through the handler, where applyProgress casts the found fragment.
            MainApp.getHandler().post(() -> applyProgress(tmp, progress));
        }
    }

    private static void applyProgress(Fragment tmp, int progress) {
        ((ProgressDialogFragment) tmp).setProgress(progress);
    }

    public interface OnCancelListener {
        void onCancelled();
    }
}
