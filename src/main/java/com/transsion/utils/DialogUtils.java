package com.transsion.utils;

import android.app.ProgressDialog;
import android.content.Context;

/** Dialogs of the editor. */
public class DialogUtils {
    /** An indeterminate progress dialog that cannot be cancelled; not shown yet. */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
