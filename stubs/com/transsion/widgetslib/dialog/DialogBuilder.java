/*
 * Chained setters record dialog settings and return the concrete builder, and apply copies them
 * onto a given AppCompat AlertDialog: the title and cancelable flag are always set, while message,
 * view and each button are set only when non-null.
 */
package com.transsion.widgetslib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Part of the stand-in for the vendor dialog library (com.transsion.widgetslib, not available):
 * what the Builders of CommonDialog, CustomDialog and PromptDialog share, over AppCompat's
 * AlertDialog.
 */
abstract class DialogBuilder<B extends DialogBuilder<B>> {
    final Context context;
    final int theme;
    private CharSequence title;
    private CharSequence message;
    View view;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;
    private boolean cancelable = true;

    DialogBuilder(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setTitle(String title) {
        this.title = title;
        return self();
    }

    public B setTitle(int titleId) {
        return setTitle(context.getString(titleId));
    }

    public B setMessage(String message) {
        this.message = message;
        return self();
    }

    public B setMessage(int messageId) {
        return setMessage(context.getString(messageId));
    }

    public B setView(View view) {
        this.view = view;
        return self();
    }

    public B setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return self();
    }

    public B setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(context.getString(textId), listener);
    }

    public B setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return self();
    }

    public B setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getString(textId), listener);
    }

    public B setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return self();
    }

    /** Gives the dialog what was set. */
    <D extends AlertDialog> D apply(D dialog) {
        dialog.setTitle(title);
        if (message != null) dialog.setMessage(message);
        if (view != null) dialog.setView(view);
        if (positiveText != null) dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, positiveListener);
        if (negativeText != null) dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, negativeListener);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
