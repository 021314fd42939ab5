/*
 * Turns each font choice into a radio button that is labelled with the font's family name, drawn
 * in that family and tagged with the same name, so a HorizontalSelectList can show the fonts and
 * find one again by name.
 */
package com.transsion.overlayedit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

/** Radio buttons of a HorizontalSelectList, one per font; the tag of each carries its value. */
public class FontAdapter extends ArrayAdapter<TextStyles.Font> {
    public FontAdapter(Context context, TextStyles.Font[] items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextStyles.Font item = getItem(position);
        RadioButton b = new RadioButton(getContext());
        b.setText(item.getName());
        // The tag is the family string, such as "serif", not the enum, so selectItem must be
        // passed the name.
        b.setTag(item.getName());
        b.setTypeface(android.graphics.Typeface.create(item.getName(), android.graphics.Typeface.NORMAL));
        return b;
    }
}
