package com.common;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one row of an editor menu strip, kept as the row's tag.
 */
public class ViewHolder {
    public ImageView image;
    public ImageView selectImage;
    public TextView text;
}
