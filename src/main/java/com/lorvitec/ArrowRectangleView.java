/*
 * Draws a filled rounded box whose lower edge stops ARROW pixels above the view's bottom, plus a
 * triangle hanging from its middle into that strip. Extra bottom padding keeps the children inside
 * the box.
 */
package com.lorvitec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The bubble of a first-use guide: a rounded box with an arrow at its bottom middle. */
public class ArrowRectangleView extends LinearLayout {
    private static final float ARROW = 24f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArrowRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1E88E5);
        // LinearLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        setPadding(24, 24, 24, 24 + (int) ARROW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        // With width 200 and height 124, the box spans 0 to 100 and the triangle runs from (76,
        // 100) down to its tip at (100, 124) and back up to (124, 100).
        float h = getHeight() - ARROW;
        canvas.drawRoundRect(0, 0, w, h, 16, 16, paint);
        Path arrow = new Path();
        arrow.moveTo(w / 2 - ARROW, h);
        arrow.lineTo(w / 2, h + ARROW);
        arrow.lineTo(w / 2 + ARROW, h);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }
}
