/*
 * A RelativeLayout that measures itself and its children against an exact width equal to the
 * default display's width, whatever width the parent offers, while the height spec passes through
 * unchanged. Every constructor fetches the WindowManager so onMeasure can read that display width.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ActionModeCustomViewContainer extends RelativeLayout {

    WindowManager windowManager;

    public void initWindowManager(Context context) {
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
    }

    public ActionModeCustomViewContainer(Context context) {
        super(context);
        initWindowManager(context);
    }

    public ActionModeCustomViewContainer(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);
        initWindowManager(context);
    }

    public ActionModeCustomViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWindowManager(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default-size dimension set here is only provisional, because super.onMeasure below
        // sets the final measured size.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        // The display width in pixels, for example 1080 on a 1080-pixel-wide screen, becomes an
        // EXACTLY width spec, so the parent's width limit is discarded.
        final int childWidthSize = windowManager.getDefaultDisplay().getWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
                MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
