/*
 * An ImageView that draws itself mirrored left to right when its layout direction is RTL, and
 * draws normally otherwise. The mirror is a matrix concatenated onto the canvas around super.draw,
 * so everything the view draws is flipped, not just the image.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RTLImageView extends AppCompatImageView {

    /**
     * Created on the first RTL draw, then reused and reset on each later draw.
     */
    private Matrix matrix = null;

    public RTLImageView(Context context) {
        super(context);
    }

    public RTLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTLImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean isRTL = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        if (isRTL) {
            int w = getWidth();
            int h = getHeight();
            if (null == matrix) {
                matrix = new Matrix();
            }

            matrix.reset();

            // Mirror horizontally around the view's center.
            int wby2 = w >> 1;
            int hby2 = h >> 1;
            // For example, with a width of 200, x = 0 moves to -100, is scaled to 100 and then
            // shifted to 200, while x = 200 ends up at 0.
            matrix.preTranslate(-wby2, -hby2);
            matrix.postScale(-1, 1);
            matrix.postTranslate(wby2, hby2);

            // Saving and then restoring by count keeps the flip from affecting any drawing that
            // follows on the same canvas.
            int saveCount = canvas.save();
            canvas.concat(matrix);
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.draw(canvas);
        }
    }
}
