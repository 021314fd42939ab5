package com.renleria;

import android.view.View;
import android.widget.TextView;

/**
 * Tag of an item view in a BottomScrollView: the view shown while the item is selected and the
 * label coloured by selection; either may be null.
 */
public class ItemHolder {
  public View indicator;
  public TextView label;
}
