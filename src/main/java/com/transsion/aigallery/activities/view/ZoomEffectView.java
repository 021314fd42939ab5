/*
 * A plain View that, once setEffect gives it a bitmap, fills itself with the primary color at the
 * given alpha and then draws the bitmap's source rectangle scaled into the destination rectangle.
 * A single listener can be registered to be notified at the end of each measure pass.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.transsion.aigallery.R;

public class ZoomEffectView extends View {

    private Paint paint;
    private Bitmap bitmap;
    private Rect srcRect;
    private RectF dstRect;
    private float alpha;
    private int primaryColor;
    private OnMeasureListener onMeasureListener;

    public ZoomEffectView(Context context) {
        this(context, null, 0);
    }

    public ZoomEffectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        // The primary color is read once, at construction.
        primaryColor = getResources().getColor(R.color.colorPrimary);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (onMeasureListener != null) {
            onMeasureListener.onMeasure();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no bitmap, or a recycled one, nothing is drawn, not even the color fill.
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }

        // Splits the packed color into its red, green and blue bytes and uses alpha * 255 for the
        // alpha channel; for example, an alpha of 0.5 gives (int) 127.5 = 127.
        canvas.drawARGB((int)(alpha * 255), (primaryColor >> 16) & 0x0FF, (primaryColor >> 8) & 0x0FF, (primaryColor & 0x0FF));
        // A null srcRect draws the whole bitmap into dstRect.
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

    /**
     * Only one listener is kept, so setting another replaces the previous one.
     */
    public void setOnMeasureListener(OnMeasureListener listener) {
        onMeasureListener = listener;
    }

    /**
     * Stores the references as given and invalidates so that onDraw uses them; alpha is a 0 to 1
     * fraction that onDraw scales to 0 to 255.
     */
    public void setEffect(Bitmap bitmap, Rect src, RectF dst, float alpha) {
        this.bitmap = bitmap;
        srcRect = src;
        dstRect = dst;
        this.alpha = alpha;
        invalidate();
    }

    /**
     * Called at the end of every onMeasure, after the superclass has set the measured size.
     */
    public interface OnMeasureListener {
        void onMeasure();
    }
}
