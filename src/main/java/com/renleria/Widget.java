package com.renleria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * One picture of the collage: its bitmap, decoded at about the viewport's size, and how the user
 * placed it: an offset in cover pixels, a scale and a rotation in degrees. A Pane draws it.
 */
public class Widget {
  private static final String TAG = "Widget";

  private final Context context;
  private final int viewportWidth;
  private final int viewportHeight;
  private Bitmap bitmap;
  private float offsetX;
  private float offsetY;
  private float scale = 1f;
  private int rotation;

  public Widget(Context context, int viewportWidth, int viewportHeight) {
    this.context = context;
    this.viewportWidth = viewportWidth;
    this.viewportHeight = viewportHeight;
  }

  /**
   * Decodes the picture, halved while it stays at least as large as the viewport. A new picture
   * starts unmoved; if it cannot be read the bitmap is null.
   */
  public void setImage(Uri uri) {
    Bitmap decoded = null;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      options.inSampleSize = 1;
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
        BitmapFactory.decodeStream(in, null, options);
      }
      while (options.outWidth / (options.inSampleSize * 2) >= viewportWidth
          && options.outHeight / (options.inSampleSize * 2) >= viewportHeight) {
        options.inSampleSize *= 2;
      }
      options.inJustDecodeBounds = false;
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
        decoded = BitmapFactory.decodeStream(in, null, options);
      }
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "<setImage> cannot read " + uri, e);
    }
    release();
    bitmap = decoded;
    resetPlacement();
  }

  /** Back to the template's placement: centred, covering its pane, unturned. */
  public void resetPlacement() {
    offsetX = 0;
    offsetY = 0;
    scale = 1f;
    rotation = 0;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public float getScale() {
    return scale;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  /** Moves the picture by a distance in cover pixels. */
  public void translate(float dx, float dy) {
    offsetX += dx;
    offsetY += dy;
  }

  public float getOffsetX() {
    return offsetX;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public void release() {
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }
}
