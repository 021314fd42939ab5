/*
 * Holds an overlay bitmap read from a class-path resource and draws it at the canvas origin. The
 * constructor loads it at once, and after release the draw calls do nothing.
 */
package com.renleria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import java.io.InputStream;

public class CoverImage {

  private String path;
  private Bitmap bitmap;
  private int width;
  private int height;

  /**
   * The width and height given here are only fallbacks: loadBitmap replaces them with the decoded
   * size when decoding succeeds.
   */
  public CoverImage(String path, int width, int height) {
    this.path = path;
    this.width = width;
    this.height = height;
    loadBitmap();
  }

  public void draw(Canvas canvas) {
    if(bitmap != null) {
      canvas.drawBitmap(bitmap, 0, 0, null);
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void release() {
    path = null;
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  private void loadBitmap() {
    // A null or empty path leaves bitmap null, so draw is a no-op and the given size stays.
    if (!TextUtils.isEmpty(path)) {
      try (InputStream in = getClass().getResourceAsStream(path)) {
        bitmap = BitmapFactory.decodeStream(in);
        if(null != bitmap) {
          width = bitmap.getWidth();
          height = bitmap.getHeight();
        }
      } catch (Exception e) {
        // Any failure while opening or decoding is only logged, and the object then acts as one
        // with no image.
        e.printStackTrace();
      }
    }
  }
}
