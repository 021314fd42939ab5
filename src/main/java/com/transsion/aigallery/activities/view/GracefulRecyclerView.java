/*
 * A RecyclerView that scales the horizontal fling velocity by speedRatio (0.8 by default) before
 * passing it on, leaving the vertical velocity untouched, so sideways flings travel a shorter
 * distance.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class GracefulRecyclerView extends RecyclerView {

    private float speedRatio = 0.8f;

    public GracefulRecyclerView(@NonNull Context context) {
        super(context);
    }

    public GracefulRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GracefulRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpeedRatio(float ratio) {
        speedRatio = ratio;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // For example, a velocityX of 2000 with a ratio of 0.8 becomes 1600, and the cast
        // truncates toward zero.
        return super.fling((int) (speedRatio * velocityX), velocityY);
    }
}
