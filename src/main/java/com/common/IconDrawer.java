/*
 * Draws one drawable, loaded once from resources, at its intrinsic size centred on a given point;
 * the bounds are reset on every draw, so one instance can be drawn at many points.
 */
package com.common;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** Draws a drawable centred on a point. */
public class IconDrawer {
    private final Drawable icon;

    public IconDrawer(Resources res, int drawableRes) {
        icon = res.getDrawable(drawableRes, null);
    }

    public void draw(Canvas canvas, int cx, int cy) {
        int w = icon.getIntrinsicWidth() / 2;
        int h = icon.getIntrinsicHeight() / 2;
        icon.setBounds(cx - w, cy - h, cx + w, cy + h);
        icon.draw(canvas);
    }
}
