package com.transsion.widgetslib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the vendor dialog library's PromptDialog (com.transsion.widgetslib, not available):
 * an AppCompat AlertDialog built by its Builder, with only the members the app calls.
 */
public class PromptDialog extends AlertDialog {

    protected PromptDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder extends DialogBuilder<Builder> {
        private String[] items;
        private DialogInterface.OnClickListener itemsListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            super(context, theme);
        }

        /** A plain list of labels; a tap reports its index to the listener and closes the dialog. */
        public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            itemsListener = listener;
            return this;
        }

        public PromptDialog create() {
            PromptDialog dialog = new PromptDialog(context, theme);
            if (items != null) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener((parent, v, position, id) -> {
                    if (itemsListener != null) itemsListener.onClick(dialog, position);
                    dialog.dismiss();
                });
                view = list;
            }
            return apply(dialog);
        }
    }
}
