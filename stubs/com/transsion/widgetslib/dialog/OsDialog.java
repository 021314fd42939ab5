package com.transsion.widgetslib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Stand-in for the vendor dialog library's OsDialog (com.transsion.widgetslib, not available): a
 * plain Dialog whose view is set by setDialogView.
 */
public class OsDialog extends Dialog {

    public OsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setDialogView(View view) {
        setContentView(view);
    }
}
