/*
 * Draws a line of text as an overlay item. update measures the text in the chosen font and size
 * into baseWidth and baseHeight, and drawContent paints it centred on the origin set by
 * BaseWidget.draw. The setters only store values, so update or refresh must run after them before
 * drawing.
 */
package com.transsion.overlayedit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/** A line of text in a font and colour; its size follows the image height. */
public class TextWidget extends BaseWidget {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    /**
     * Starts with the first font and colour listed in TextStyles: sans-serif and white.
     */
    private String font = TextStyles.Font.values()[0].getName();
    private int color = TextStyles.Color.values()[0].getValue();
    private float textSize;

    @Override
    public void applyDefaults() {
        super.applyDefaults();
        update();
    }

    @Override
    protected boolean copyContent(BaseWidget src) {
        TextWidget t = (TextWidget) src;
        text = t.text;
        font = t.font;
        color = t.color;
        textSize = t.textSize;
        return true;
    }

    @Override
    public void update() {
        // textSize is fixed by the first update and kept after that, for example 160 for a
        // 1920-high image and the floor of 12 for a 100-high one. copyContent carries it over
        // unchanged, so an output copy grows only through its scale times rate.
        if (textSize == 0) {
            textSize = Math.max(12, imageRect.height() / 12);
        }
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(font, Typeface.NORMAL));
        baseWidth = (int) paint.measureText(text);
        // The height spans ascent to descent, the line box without leading.
        baseHeight = (int) (paint.descent() - paint.ascent());
    }

    /** Same as update, after a font or colour change. */
    public void refresh() {
        update();
    }

    @Override
    protected void drawContent(Canvas canvas, int alpha) {
        paint.setColor(color);
        // Combines the widget's transparency with the colour's own alpha; for example,
        // transparency 50 gives 127, and with opaque white the paint alpha stays 127.
        paint.setAlpha(alpha * android.graphics.Color.alpha(color) / 255);
        // The baseline shift puts the middle of ascent..descent on the origin: with ascent -30 and
        // descent 8, y is 11.
        canvas.drawText(text, -baseWidth / 2f, -(paint.ascent() + paint.descent()) / 2f, paint);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFont() {
        return font;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
