package com.renleria;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button; the layout gives it its rounded background. */
public class XRoundButton extends Button {

  public XRoundButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
