package com.transsion.overlayedit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

/** Radio buttons of a HorizontalSelectList, one per style; the tag of each carries its value. */
public class StyleAdapter extends ArrayAdapter<TextStyles.Style> {
    public StyleAdapter(Context context, TextStyles.Style[] items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextStyles.Style item = getItem(position);
        RadioButton b = new RadioButton(getContext());
        b.setText(item.getLabel());
        b.setTag(item.getLabel());
        return b;
    }
}
