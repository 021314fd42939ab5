package com.renleria;

import android.widget.ImageView;

/**
 * Row of the template strip: the thumbnail and its selected copy, which is the row's indicator.
 */
public class ViewHolder extends ItemHolder {
  public ImageView icon;
  public ImageView selectIcon;
}
