/*
 * Small geometry helpers: a float comparison with a fixed 0.00001 tolerance, and an edge-inclusive
 * overlap test between an integer Rect and a float RectF.
 */
package com.transsion.aigallery.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {
    public static boolean isFloatEqual(final float a, final float b) {
        float diff = a - b;
        return diff < 0.00001f && diff > -0.00001f;
    }

    public static boolean rectIntersects(final Rect a, final RectF b) {
        return !(b.right < a.left) && !(b.left > a.right) &&
                !(b.top > a.bottom) && !(b.bottom < a.top);
    }
}
