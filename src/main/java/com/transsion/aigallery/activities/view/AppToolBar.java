/*
 * A Toolbar that, while ignoreAutoMargin is true (the default), sets its top margin to the top
 * system window inset on every measure and pads whichever side the display rotation puts a side
 * inset on. setIgnoreAutoMargin(false) turns all of this off, and the WindowManager fetched in
 * each constructor supplies the rotation.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

public class AppToolBar extends Toolbar {

    private boolean ignoreAutoMargin = true;
    private WindowManager windowManager;

    public AppToolBar(Context context) {
        super(context);
        initWindowManager();
    }


    public AppToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWindowManager();
    }

    public AppToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWindowManager();
    }

    private void initWindowManager() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * When set to false, onMeasure leaves the margin and padding as they were last set.
     */
    public void setIgnoreAutoMargin(boolean ignore) {
        ignoreAutoMargin = ignore;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ignoreAutoMargin) {
            // The rotation picks which horizontal inset becomes padding: ROTATION_90 pads the
            // right, ROTATION_270 pads the left, and ROTATION_0 clears all padding. ROTATION_180
            // matches no branch and keeps whatever padding was already there.
            int rotation = windowManager.getDefaultDisplay().getRotation();
            WindowInsets insets = getRootWindowInsets();
            ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = insets.getSystemWindowInsetTop();

            if (rotation == Surface.ROTATION_0) {
                // setPadding replaces all four sides, so padding from XML or style attributes is
                // zeroed here as well.
                setPadding(0, 0, 0, 0);
            } else if (rotation == Surface.ROTATION_90) {
                setPadding(0,0, insets.getSystemWindowInsetRight(), 0);
            } else if (rotation == Surface.ROTATION_270) {
                setPadding(insets.getSystemWindowInsetLeft(), 0, 0, 0);
            }
        }
    }
}
