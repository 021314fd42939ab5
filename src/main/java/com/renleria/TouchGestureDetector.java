/*
 * Turns raw touch events into press and release edges. updatePressState calls the listener only
 * when the pressed flag flips, so repeated downs or ups give one callback.
 */
package com.renleria;

import android.view.MotionEvent;

public class TouchGestureDetector {
  private TouchGestureListener listener;
  private boolean pressed = false;
  public static interface TouchGestureListener {
    void onDown(MotionEvent event);
    void onUp(MotionEvent event);
  }

  public TouchGestureDetector(TouchGestureListener listener) {
    this.listener = listener;
  }

  private void updatePressState(boolean p, MotionEvent event) {
    if (p == pressed) {
      return;
    }
    pressed = p;
    if (pressed) {
      listener.onDown(event);
    } else {
      listener.onUp(event);
    }
  }

  public void handleEvent(MotionEvent event) {
    // Masking drops the pointer-index bits so that a second finger's POINTER_DOWN matches. It is
    // ignored while already pressed, and release waits for UP or CANCEL.
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        updatePressState(true, event);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        updatePressState(false, event);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        updatePressState(true, event);
        break;
      default:
        break;
    }
  }
}
