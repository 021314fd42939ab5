/*
 * Animates a caller-owned RectF from its current bounds to a target bounds by writing interpolated
 * edges into that same object on every frame and invalidating a view so it redraws. Each run
 * snapshots the start and end, cancels any earlier run, then drives a linear 0 to 1 ValueAnimator
 * whose listener applies the optional interpolator and lerps each edge. isAnimating combines the
 * animator's running state with a cap on elapsed time.
 */
package com.transsion.aigallery.arch.anim;

import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class RectAnimator {

    /**
     * Private copies of the start and target, so later changes to the caller's rects do not move
     * this run's endpoints.
     */
    private RectF startRect = new RectF();
    private RectF endRect = new RectF();
    private ValueAnimator animator;
    /**
     * The caller's own rect, overwritten in place on each frame.
     */
    private RectF currentRect;
    private Interpolator interpolator;
    private long duration;

    private long startTime;
    private View view;

    public RectAnimator(long duration, Interpolator interpolator) {
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public void animate(View view, RectF current, RectF target) {
        animateWithDuration(view, current, target, duration);
    }

    public void animateWithDuration(View view,RectF current, RectF target, long duration) {
        this.view = view;
        currentRect = current;
        // The start is copied before the old run is cancelled, so a new run continues from
        // wherever the previous one left the rect.
        startRect.set(current);
        endRect.set(target);
        cancelAnimation();
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(updateListener);
        // Kept linear because the stored interpolator is applied in the listener; easing is
        // applied only there.
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
        // Read by isAnimating to bound how long this run reports as active.
        startTime = SystemClock.uptimeMillis();
    }

    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            if (interpolator != null) {
                value = interpolator.getInterpolation(value);
            }
            // Example: left going from 0 to 100 with an eased value of 0.25 becomes 25.
            currentRect.left = startRect.left + (endRect.left - startRect.left) * value;
            currentRect.right = startRect.right + (endRect.right - startRect.right) * value;
            currentRect.top = startRect.top + (endRect.top - startRect.top) * value;
            currentRect.bottom = startRect.bottom + (endRect.bottom - startRect.bottom) * value;
            Log.d("RectAnimator", "===onAnimationUpdate=value=:" + value +  ":::::" + currentRect);
            if (view != null) {
                view.invalidate();
            }
        }
    };

    public void cancelAnimation() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            // Nulling the animator makes isAnimating return false until the next run starts.
            animator = null;
        }
    }

    public boolean isAnimating() {
        // Past 500 ms since the last start this reports false even if a longer run is still going.
        long duration = Math.abs(SystemClock.uptimeMillis() - startTime);
        if (duration > 500) {
            return false;
        }
        return animator != null && animator.isRunning();
    }
}
