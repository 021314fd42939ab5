package com.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Size and rotation helpers of the editor engine. */
public class ImageUtils {
    public static class Size {
        public int width;
        public int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The largest w x h of the same aspect that fits in boundW x boundH, at least 1 x 1. */
    public static Size calcFitSize(int boundW, int boundH, int w, int h) {
        if ((long) w * boundH > (long) h * boundW) {
            return new Size(Math.max(1, boundW), Math.max(1, (int) ((long) h * boundW / w)));
        }
        return new Size(Math.max(1, (int) ((long) w * boundH / h)), Math.max(1, boundH));
    }

    /** The bitmap turned clockwise by degrees; a copy for 0. */
    public static Bitmap rotateBitmap(Bitmap bmp, long degrees) {
        if (degrees % 360 == 0) {
            return bmp.copy(bmp.getConfig(), true);
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }
}
