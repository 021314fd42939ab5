package com.common;

import android.graphics.PointF;

/** Plane geometry of the overlay handles. */
public class GeometryUtils {
    /** How much farther cur lies from origin than start does. */
    public static float scaleRatio(PointF origin, PointF start, PointF cur) {
        double d0 = Math.hypot(start.x - origin.x, start.y - origin.y);
        return d0 == 0 ? 1f : (float) (Math.hypot(cur.x - origin.x, cur.y - origin.y) / d0);
    }

    /** Signed degrees from the direction origin-start to origin-cur (clockwise on screen positive). */
    public static int angleBetween(PointF origin, PointF start, PointF cur) {
        double a = Math.atan2(cur.y - origin.y, cur.x - origin.x) - Math.atan2(start.y - origin.y, start.x - origin.x);
        return (int) Math.round(Math.toDegrees(a));
    }

    /** dst = src turned about pivot by degrees. */
    public static void rotatePoint(PointF src, PointF pivot, PointF dst, int degrees) {
        double r = Math.toRadians(degrees);
        float dx = src.x - pivot.x;
        float dy = src.y - pivot.y;
        float x = (float) (pivot.x + dx * Math.cos(r) - dy * Math.sin(r));
        float y = (float) (pivot.y + dx * Math.sin(r) + dy * Math.cos(r));
        dst.set(x, y);
    }
}
