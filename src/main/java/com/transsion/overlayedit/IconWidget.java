/*
 * Draws a drawable resource as an overlay item. setIconId loads the drawable, update sizes it once
 * to a quarter of the image width while keeping its aspect, and drawContent paints it centred on
 * the origin that BaseWidget.draw has already moved, turned and scaled.
 */
package com.transsion.overlayedit;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A sticker drawn from a drawable resource, a quarter of the image wide at scale 1. */
public class IconWidget extends BaseWidget {
    private int iconId;
    private Drawable icon;

    public void setIconId(int iconId) {
        this.iconId = iconId;
        // The context comes from init or initFrom, so one of them must run first; mutate keeps the
        // alpha set in drawContent from reaching other users of the same resource.
        icon = context.getResources().getDrawable(iconId, null).mutate();
    }

    @Override
    protected boolean copyContent(BaseWidget src) {
        setIconId(((IconWidget) src).iconId);
        baseWidth = src.baseWidth;
        baseHeight = src.baseHeight;
        return true;
    }

    @Override
    public void update() {
        // Sizes only while baseWidth is 0; for example, a 1080-wide image and a 48 x 32 icon give
        // 270 x 180.
        if (baseWidth == 0 && icon != null) {
            int w = Math.max(1, icon.getIntrinsicWidth());
            baseWidth = Math.max(1, imageRect.width() / 4);
            baseHeight = Math.max(1, baseWidth * Math.max(1, icon.getIntrinsicHeight()) / w);
        }
    }

    @Override
    protected void drawContent(Canvas canvas, int alpha) {
        icon.setBounds(-baseWidth / 2, -baseHeight / 2, baseWidth / 2, baseHeight / 2);
        icon.setAlpha(alpha);
        icon.draw(canvas);
    }
}
