/*
 * Draws two stroked circles around one point in view pixels: an opaque white inner circle and a
 * half-transparent white outer one. Each setter stores its value and requests a redraw, so the
 * rings follow the touch point and the radii as they change.
 */
package com.transsion.imgedit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows the bokeh focus over the picture: the sharp inner circle and the outer blur ring. */
public class BokehSceneCoverView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x;
    private float y;
    private int inner;
    private int outer;

    public BokehSceneCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void setInnerRadius(int px) {
        inner = px;
        invalidate();
    }

    public void setOuterRadius(int px) {
        outer = px;
        invalidate();
    }

    public void setTouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
        invalidate();
    }

    public void setFocusCenter(long x, long y) {
        // Long coordinates are widened to float and handled like a touch.
        setTouchPoint(x, y);
    }

    public String getBokehCenter() {
        // The fractions are dropped: a centre at (120.7, 45.2) reads as "120,45".
        return (int) x + "," + (int) y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, inner, paint);
        // An alpha of 0x80 draws the outer ring at about half opacity.
        paint.setColor(0x80FFFFFF);
        canvas.drawCircle(x, y, outer, paint);
    }
}
