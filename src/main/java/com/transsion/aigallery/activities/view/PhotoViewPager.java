/*
 * A ViewPager that can advance its pages automatically every 3 seconds, using a
 * FixedDurationScroller swapped in through reflection so that each animated page change lasts a
 * chosen duration. startAutoScroll sets that duration and schedules the first message, and each
 * handled message moves one page forward and schedules the next. The chain stops by itself at the
 * last page, and stopAutoScroll cancels pending messages and restores the default scroll timing.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class PhotoViewPager extends ViewPager {

    /**
     * The Handler is bound to the constructing thread's Looper and uses only message code 0.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            PagerAdapter adapter = getAdapter();
            if (adapter == null) return true;
            int count = adapter.getCount();
            if (count <= 0) return true;
            // For example, with a count of 5 and current item 3, item 4 is shown and the next tick
            // is scheduled. At item 4 the target 5 equals the count, so the chain ends without
            // wrapping around.
            int currentItem = getCurrentItem()%count;
            int targetItem = currentItem + 1;
            if (targetItem == count) return true;
            setCurrentItem(targetItem, true);
            handler.sendEmptyMessageDelayed(0, 3000);
            return true;
        }
    });

    private FixedDurationScroller scroller;

    public PhotoViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    public PhotoViewPager(@NonNull Context context) {
        this(context, null);
    }

    // Replaces ViewPager's internal scroller so the page-change duration can be controlled.
    private void initScroller() {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new FixedDurationScroller(getContext());
            field.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void startAutoScroll(int duration) {
        scroller.setFixedDuration(duration);
        // Removing pending messages first keeps repeated calls from starting parallel chains.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    public void stopAutoScroll() {
        handler.removeMessages(0);
        // Once the fixed duration is cleared, swipes and setCurrentItem calls use normal timing
        // again.
        scroller.clearFixedDuration();
    }
}
