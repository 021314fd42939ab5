package com.common;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one row of an editor menu strip, kept as the row's tag; the selected image is the
 * row's indicator and the text its label.
 */
public class ViewHolder extends com.renleria.ItemHolder {
    public ImageView image;
    public ImageView selectImage;
    public TextView text;
}
