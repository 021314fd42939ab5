package com.transsion.overlayedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.UUID;

/**
 * An overlay item placed on the image, in view coordinates: centre, size, scale, angle, flips and
 * transparency (0 opaque .. 100 clear). Subclasses draw the content centred on the origin.
 */
public class BaseWidget {
    private final UUID id = UUID.randomUUID();
    protected Context context;
    protected final Rect imageRect = new Rect();
    protected int baseWidth;
    protected int baseHeight;
    private int centerX;
    private int centerY;
    private float scale = 1f;
    private int angle;
    private boolean verticalFlip;
    private boolean horizontalFlip;
    private int transparency;

    public UUID getId() {
        return id;
    }

    /** Placed in the middle of the image shown in imageRect. */
    public void init(Context context, Rect imageRect) {
        this.context = context;
        this.imageRect.set(imageRect);
        setCenterPoint(imageRect.centerX(), imageRect.centerY());
    }

    /**
     * A copy of src for an output bitmap of outW x outH: its place relative to the image and its
     * scale are multiplied by rate.
     */
    public boolean initFrom(BaseWidget src, float rate, int outW, int outH) {
        if (src == null || rate <= 0) {
            return false;
        }
        context = src.context;
        imageRect.set(0, 0, outW, outH);
        centerX = (int) ((src.centerX - src.imageRect.left) * rate);
        centerY = (int) ((src.centerY - src.imageRect.top) * rate);
        scale = src.scale * rate;
        angle = src.angle;
        verticalFlip = src.verticalFlip;
        horizontalFlip = src.horizontalFlip;
        transparency = src.transparency;
        return copyContent(src);
    }

    protected boolean copyContent(BaseWidget src) {
        return true;
    }

    public void applyDefaults() {
        scale = 1f;
        angle = 0;
        verticalFlip = false;
        horizontalFlip = false;
        transparency = 0;
    }

    /** Measures the content into baseWidth x baseHeight. */
    public void update() {
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(angle);
        canvas.scale(horizontalFlip ? -scale : scale, verticalFlip ? -scale : scale);
        drawContent(canvas, 255 * (100 - transparency) / 100);
        canvas.restore();
    }

    protected void drawContent(Canvas canvas, int alpha) {
    }

    public void release() {
    }

    public void offset(int dx, int dy) {
        centerX += dx;
        centerY += dy;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterPoint(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public int getWidth() {
        return (int) (baseWidth * scale);
    }

    public int getHeight() {
        return (int) (baseHeight * scale);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public boolean isVerticalFlip() {
        return verticalFlip;
    }

    public void setVerticalFlip(boolean flip) {
        verticalFlip = flip;
    }

    public boolean isHorizontalFlip() {
        return horizontalFlip;
    }

    public void setHorizontalFlip(boolean flip) {
        horizontalFlip = flip;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }
}
