/*
 * A ViewPager whose swiping can be switched off: while banScroll is set it neither intercepts nor
 * handles touch events, so they stay with the children or return to the parent. Programmatic page
 * changes still work.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class WrapViewPager extends ViewPager {

    private boolean banScroll;

    public WrapViewPager(@NonNull Context context) {
        super(context);
    }

    public WrapViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBanScroll(boolean banned) {
        banScroll = banned;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The short-circuit skips the superclass call entirely while banned, so the pager collects
        // no drag state from those events.
        return !banScroll && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !banScroll && super.onInterceptTouchEvent(ev);
    }
}
