/*
 * Shows an error message that the user can only acknowledge; confirming finishes the hosting
 * activity. The message resource id is written to and read back from the instance-state Bundle, so
 * a recreated dialog shows the same text. Back, menu and search keys and outside touches do not
 * close it. findDialog looks it up by the same tag that showSafely uses.
 */
package com.transsion.movieplayer.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.transsion.movieplayer.R;
import com.transsion.widgetslib.dialog.CommonDialog;

public class ErrorDialogFragment extends DialogFragment {
    private static final String TAG = "ErrorDialogFragment";
    private static final String KEY_MESSAGE = "dialog:message";
    private int messageResId;

    public static ErrorDialogFragment newInstance() {
        return new ErrorDialogFragment();
    }

    public ErrorDialogFragment setMessage(int resId) {
        this.messageResId = resId;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved id replaces the field; on a first creation the value from
        // setMessage stays.
        if (savedInstanceState != null) {
            messageResId = savedInstanceState.getInt(KEY_MESSAGE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MESSAGE, messageResId);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        CommonDialog.Builder builder = new CommonDialog.Builder(getActivity(), R.style.AppDialogStyle);
        // Not cancelable, so confirming, which ends the activity, is the only way out.
        builder.setMessage(messageResId).
                setPositiveButton(R.string.str_confirm, (dialog, which) -> onConfirm()).setCancelable(false);
        final CommonDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The key listener consumes the keys matched in isBackKey; any other key goes on to the
        // dialog's default handling.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> isBackKey(dialog1, keyCode, event));
        return dialog;
    }

    private void onConfirm() {
        // Runs from the dialog's button, which exists only while the fragment is attached to its
        // activity.
        getActivity().finish();
    }

    public void showSafely(FragmentManager manager) {
        show(manager, TAG);
    }

    /**
     * Returns null when no dialog is registered under TAG.
     */
    public static Fragment findDialog(FragmentManager fm) {
        return fm.findFragmentByTag(TAG);
    }

    /**
     * Returns true, meaning handled, for back, menu and search on both key-down and key-up events;
     * the dialog and event arguments are not read.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return false;
        }
    }
}
