/*
 * Builds a confirm/cancel dialog through chained setters, resolves the button labels in onAttach
 * and builds the dialog in onCreateDialog. An optional countdown keeps the positive button
 * disabled, with the remaining seconds in its label, until the timer ends; the timer is started on
 * attach and cancelled on dismiss. Setters belong before attach, since onAttach reads the resource
 * ids and starts the timer, and onCreateDialog reads the stored text, listeners and cancel flag.
 */
package com.transsion.aigallery.activities.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.transsion.aigallery.R;
import com.transsion.widgetslib.dialog.CustomDialog;

import java.lang.ref.WeakReference;

public class ConfirmDialogFragment extends BaseDialogFragment {
    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    /**
     * String resource for the confirm label; 0 means onAttach uses the default confirm string.
     */
    private int titleRes;
    private int cancelRes;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;
    private CustomDialog dialog;
    /**
     * Countdown length in milliseconds; 0 means no countdown.
     */
    private long countDownMillis;
    private CountDownTimer timer;
    private boolean cancelable = true;

    public static ConfirmDialogFragment create() {
        return new ConfirmDialogFragment();
    }

    public ConfirmDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialogFragment setCountDown(long time) {
        this.countDownMillis = time;
        // Ticks once per second; the timer is started in onAttach, not here.
        timer = new CountDown(this, time, 1000);
        return this;
    }

    /**
     * A distinct name is needed because DialogFragment.setCancelable returns void while this
     * returns the fragment for chaining.
     */
    public ConfirmDialogFragment setCancelable2(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ConfirmDialogFragment setConfirmButton(@StringRes int text,
            DialogInterface.OnClickListener listener) {
        this.titleRes = text;
        this.confirmListener = listener;
        return this;
    }

    public ConfirmDialogFragment setConfirmListener(DialogInterface.OnClickListener listener) {
        return setConfirmButton(R.string.str_confirm, listener);
    }

    public ConfirmDialogFragment setCancelButton(@StringRes int text,
            DialogInterface.OnClickListener listener) {
        this.cancelRes = text;
        this.cancelListener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String confirmText;
        // Initial label: with a 5000 ms countdown the seconds argument is "5"; confirmText has
        // already been filled in by onAttach.
        if (countDownMillis == 0) {
            confirmText = this.confirmText;
        } else {
            confirmText = getString(R.string.str_confirm_count_down, this.confirmText,
                    String.valueOf(countDownMillis / 1000));
        }
        dialog = new CustomDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, confirmListener)
                .setNegativeButton(cancelText, cancelListener)
                .setCancelable(cancelable)
                .create();
        // Also set on the fragment, since DialogFragment applies its own cancelable flag to the
        // dialog it shows.
        setCancelable(cancelable);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("ConfirmDialogFragment", "<onAttach>: ");
        // Only fills labels not already set, falling back to the stock confirm and cancel strings
        // when no resource id was given.
        if (this.confirmText == null) {
            this.confirmText = context.getString(
                    this.titleRes != 0 ? this.titleRes : R.string.str_confirm);
        }
        if (this.cancelText == null) {
            this.cancelText = context.getString(
                    this.cancelRes != 0 ? this.cancelRes : R.string.str_cancel);
        }
        // Without a timer this asks for the plain, enabled label; it only acts once the dialog
        // exists.
        if (timer != null) {
            timer.start();
        } else {
            updateCountDown(0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("ConfirmDialogFragment", "<onDismiss>: ");
        if (timer != null) {
            timer.cancel();
        }
    }

    private void updateCountDown(long time) {
        // Does nothing before the dialog is built or after the fragment has lost its context.
        if (this.dialog != null && this.getContext() != null) {
            // -1 is the positive button, the one carrying the confirm listener.
            Button buttonView = this.dialog.getButton(-1);
            if (buttonView == null) {
                return;
            }
            // Rounds up so the label never shows 0 while time remains: 2500 ms becomes 3, and the
            // button is enabled only at 0.
            int countDownSec = (int) Math.ceil(time / 1000.0);
            buttonView.setEnabled(countDownSec == 0);
            if (countDownSec == 0) {
                buttonView.setText(confirmText);
            } else {
                buttonView.setText(getString(R.string.str_confirm_count_down, confirmText,
                        String.valueOf(countDownSec)));
            }
        }
    }

    private static class CountDown extends CountDownTimer {

        /**
         * Weak so a running timer does not keep a dismissed fragment reachable.
         */
        private WeakReference<ConfirmDialogFragment> fragmentRef;

        CountDown(ConfirmDialogFragment fragment, long millisInFuture,
                long countDownInterval) {
            super(millisInFuture, countDownInterval);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            fragmentRef.get().updateCountDown(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            fragmentRef.get().updateCountDown(0);
        }
    }
}
