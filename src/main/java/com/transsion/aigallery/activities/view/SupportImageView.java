/*
 * An ImageView that can switch into an error state, in which it draws a text hint instead of its
 * image and no longer turns taps into clicks. It feeds every touch to a GestureDetector and
 * reports each one as handled, so a click fires only on a confirmed single tap, not on a double
 * tap, and only when no decoder error is set.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.transsion.aigallery.R;

public class SupportImageView extends AppCompatImageView {

    private Paint paint;
    /**
     * Set through setDecoderError and read by both onDraw and the tap handler.
     */
    private boolean decoderError;

    private GestureDetector gestureDetector;

    public SupportImageView(Context context) {
        this(context, null, 0);
    }

    public SupportImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SupportImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = createPaint();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!decoderError) {
                    // callOnClick invokes the registered click listener directly, because
                    // onTouchEvent never calls the superclass and so the usual click path is never
                    // reached.
                    callOnClick();
                }
                return true;
            }
        });
    }

    /**
     * Text size 25 is in raw pixels, the unit Paint uses.
     */
    private static Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(25);
        paint.setColor(Color.BLACK);
        return paint;
    }

    public void setDecoderError(boolean isError) {
        // Only an actual change triggers invalidate, so repeated calls with the same value cause
        // no redraw.
        if (decoderError != isError) {
            decoderError = isError;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so the detector also receives the move and up
        // events that follow.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (decoderError) {
            drawErrorHint(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    private void drawErrorHint(Canvas canvas) {

        final String text = getResources().getString(R.string.error_image_hint);
        int textWidth = (int) paint.measureText(text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Descent minus ascent gives the full line height, because ascent is negative.
        int textHeight = (int) (fm.descent - fm.ascent);

        // The y argument of drawText is the baseline. For example, a 400 by 300 view with text 200
        // wide and 30 high draws at x 100, baseline 135.
        canvas.drawText(text, (getWidth() >> 1) - (textWidth>>1), (getHeight() >> 1) - (textHeight >> 1), paint);
    }
}
