package com.transsion.widgetslib.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the vendor dialog library's CustomDialog (com.transsion.widgetslib, not available):
 * an AppCompat AlertDialog built by its Builder, with only the members the app calls.
 */
public class CustomDialog extends AlertDialog {

    protected CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder extends DialogBuilder<Builder> {

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            super(context, theme);
        }

        public CustomDialog create() {
            return apply(new CustomDialog(context, theme));
        }
    }
}
