/*
 * Builds a confirmation dialog as a DialogFragment wrapping a CommonDialog. Callers chain the
 * setters after newInstance to store the message, cancelability, button text resource ids and
 * click listeners. onAttach resolves the button ids to strings, falling back to the platform OK
 * and Cancel texts, and onCreateDialog passes everything to the builder. A configuration change
 * resizes the dialog window, and showSafely drops the request once the fragment manager has saved
 * its state.
 */
package com.transsion.movieplayer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.transsion.gdpr.util.DeviceUtils;
import com.transsion.widgetslib.dialog.CommonDialog;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Message, labels and listeners are held only in memory and are not written to the saved-state
     * Bundle.
     */
    private String message;
    private String title;
    private int positiveTextId;
    private int negativeTextId;
    private String positiveText;
    private String negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private CommonDialog dialog;
    private boolean cancelable = true;


    public static ConfirmDialogFragment newInstance() {
        return new ConfirmDialogFragment();
    }

    public ConfirmDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialogFragment setDialogCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ConfirmDialogFragment setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        this.positiveTextId = textId;
        this.positiveListener = listener;
        return this;
    }

    public ConfirmDialogFragment setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        this.negativeTextId = textId;
        this.negativeListener = listener;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated from saved state does not show its dialog, because the values from
        // the chained setters were not kept across recreation.
        setShowsDialog(savedInstanceState == null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = new CommonDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(cancelable)
                .create();

        // DialogFragment applies its own cancelable flag to the dialog when it sets it up, so the
        // flag is set here too to keep the builder's value from being overwritten.
        setCancelable(cancelable);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("ConfirmDialogFragment","<onAttach>: ");
        // With positiveTextId 0 and no text yet, the label becomes the platform OK string; an id
        // set through setPositiveButton is resolved instead, and text already resolved on an
        // earlier attach is kept.
        this.positiveText = positiveText == null ? context.getString(positiveTextId == 0 ? android.R.string.ok : positiveTextId) : positiveText;
        this.negativeText = negativeText == null ? context.getString(negativeTextId == 0 ? android.R.string.cancel : negativeTextId) : negativeText;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("ConfirmDialogFragment","<onDismiss>: ");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null || getContext() == null) {
            return;
        }
        // The window width is reset to the full screen width on every change, then reduced in
        // landscape: a reported width of 2000 px gives 1600 px.
        final int width = DeviceUtils.getScreenWidth(getContext());
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;

        // 横屏的情况，width为屏幕宽度的80%
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = (int) (width * 0.8);
        }
        window.setAttributes(layoutParams);
    }

    // 状态已保存时跳过显示
    public void showSafely(FragmentManager manager) {
        // isStateSaved is true after onSaveInstanceState; show commits a fragment transaction,
        // which would throw at that point, so the dialog is simply not shown.
        if (!manager.isStateSaved()) {
            show(manager, getClass().getSimpleName());
        }
    }
}
