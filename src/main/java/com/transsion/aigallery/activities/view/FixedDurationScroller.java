/*
 * A Scroller that, once setFixedDuration is called, runs every scroll for that fixed duration,
 * whatever duration the caller asked for. After clearFixedDuration it goes back to normal Scroller
 * timing.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

    private boolean useFixedDuration;
    private int fixedDuration;

    public FixedDurationScroller(Context context) {
        super(context);
    }

    /**
     * Both overloads are overridden because callers may use either one; without this override,
     * scrolls started without a duration would still use the default timing.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        if (useFixedDuration) {
            super.startScroll(startX, startY, dx, dy, fixedDuration);
        } else {
            super.startScroll(startX, startY, dx, dy);
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        if (useFixedDuration) {
            super.startScroll(startX, startY, dx, dy, fixedDuration);
        } else {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    /**
     * The duration is in milliseconds, as Scroller uses it.
     */
    public void setFixedDuration(int duration) {
        fixedDuration = duration;
        useFixedDuration = true;
    }

    public void clearFixedDuration() {
        useFixedDuration = false;
        fixedDuration = 0;
    }
}
