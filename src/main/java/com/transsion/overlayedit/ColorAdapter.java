package com.transsion.overlayedit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

/** Radio buttons of a HorizontalSelectList, one per color; the tag of each carries its value. */
public class ColorAdapter extends ArrayAdapter<TextStyles.Color> {
    public ColorAdapter(Context context, TextStyles.Color[] items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextStyles.Color item = getItem(position);
        RadioButton b = new RadioButton(getContext());
        b.setText("  ");
        b.setTag(item.getValue());
        b.setBackgroundColor(item.getValue());
        return b;
    }
}
