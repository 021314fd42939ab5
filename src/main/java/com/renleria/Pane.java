package com.renleria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One cell of a collage template: a rect in cover pixels and the Widget shown in it. The picture
 * covers the rect at scale 1, centred, turned and moved as the widget says, and is clipped to it.
 */
public class Pane {
  private final Rect rect;
  private final Matrix matrix = new Matrix();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private Widget widget;
  private boolean placed;

  public Pane(Rect rect) {
    this.rect = rect;
  }

  public Rect getRect() {
    return rect;
  }

  public Widget getWidget() {
    return widget;
  }

  public void setWidget(Widget widget) {
    this.widget = widget;
    placed = false;
  }

  /** Draws with the placement of the last refresh. */
  public void draw(Canvas canvas) {
    draw(canvas, false);
  }

  /** With refresh, the placement is read again from the widget first. */
  public void draw(Canvas canvas, boolean refresh) {
    Bitmap bitmap = widget == null ? null : widget.getBitmap();
    if (bitmap == null) {
      return;
    }
    if (refresh || !placed) {
      place(bitmap);
    }
    canvas.save();
    canvas.clipRect(rect);
    canvas.drawBitmap(bitmap, matrix, paint);
    canvas.restore();
  }

  private void place(Bitmap bitmap) {
    boolean sideways = Math.abs(widget.getRotation()) % 180 == 90;
    float width = sideways ? bitmap.getHeight() : bitmap.getWidth();
    float height = sideways ? bitmap.getWidth() : bitmap.getHeight();
    float fit = Math.max(rect.width() / width, rect.height() / height) * widget.getScale();
    matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
    matrix.postRotate(widget.getRotation());
    matrix.postScale(fit, fit);
    matrix.postTranslate(rect.exactCenterX() + widget.getOffsetX(), rect.exactCenterY() + widget.getOffsetY());
    placed = true;
  }
}
