/*
 * Animates a thumbnail between its place in the grid and its fitted size in a full-screen view.
 * zoomIn and zoomOut ask the ZoomListener for the starting effect, computeTargetEffect fits the
 * bitmap into the measured zoom view, and one ValueAnimator interpolates between the two rect
 * pairs each frame. mZoomFlags records the direction; zoom-in ends when both the animation and
 * setLayoutReady have happened, and zoom-out ends by requesting portrait and calling
 * onBackPressed.
 */
package com.transsion.aigallery.activities.zoom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.transsion.aigallery.activities.AbsActivity;
import com.transsion.aigallery.activities.view.ZoomEffectView;
import com.transsion.aigallery.utils.ScreenUtils;

public class ZoomController {
    /**
     * Direction flags; zero means idle, so isZooming is true only while one is set.
     */
    private static final int FLAG_ZOOMING_IN = 0x01;
    private static final int FLAG_ZOOMING_OUT = 0x02;

    private int mZoomFlags = 0;

    private AbsActivity activity;

    private View mView;
    private ZoomEffectView mZoomView;
    private ValueAnimator mAnimator;
    private ZoomEffect mSrcEffect;
    private ZoomEffect mDestEffect;
    private Rect mTempRect;
    private RectF mTempRectF;
    private ZoomListener mListener;
    private boolean mAnimationFinished;
    /**
     * Set once by setLayoutReady; zoom-in finishes only after both this and mAnimationFinished are
     * true.
     */
    private boolean mLayoutReady;

    public ZoomController(View view, ZoomEffectView zoomView, AbsActivity ac) {
        mView = view;
        mZoomView = zoomView;
        activity = ac;

        // Create animator.
        mTempRect = new Rect();
        mTempRectF = new RectF();
        mAnimator = ValueAnimator.ofFloat(0F, 1F);
        mAnimator.addUpdateListener(updateListener);
        mAnimator.addListener(mAnimatorListener);
        mAnimator.setDuration(150);
    }

    public boolean isZooming() {
        return mZoomFlags != 0;
    }

    public void setListener(ZoomListener listener) {
        mListener = listener;
    }

    public void zoomIn(int position) {
        if (mListener == null) {
            return;
        }

        mSrcEffect = mListener.getZoomEffect(position);
        if (mSrcEffect != null) {
            mZoomFlags = FLAG_ZOOMING_IN;
            // The real view stays transparent until the animation is over.
            mView.setAlpha(0);
            // Squared time starts slowly and speeds up.
            mAnimator.setInterpolator((time) -> square(time));

            // The target depends on the zoom view's measured size, so the animator starts only
            // after a measure pass.
            mZoomView.setOnMeasureListener(() -> {
                startPendingZoomIn();
            });
        } else {
            // Zoom effect is absent, don't start animator
            mZoomView.setVisibility(View.INVISIBLE);
            // Without an effect the rotation to landscape is still requested.
            ScreenUtils.setLandscapeDelayed(activity, 200);
        }
    }

    private void startPendingZoomIn() {
        // Skips measure passes that arrive after the animator has started or when zoom-in is no
        // longer active.
        if (mZoomFlags == FLAG_ZOOMING_IN && !mAnimator.isRunning()) {
            mDestEffect = computeTargetEffect();
            mAnimator.start();
        }
    }

    public void zoomOut(int position) {
        if (mListener == null) {
            return;
        }
        mSrcEffect = mListener.getZoomEffect(position);
        // The listener is notified before the flags change, whether or not an effect exists.
        requestZoomOut();
        if (mSrcEffect != null) {
            mZoomFlags = FLAG_ZOOMING_OUT;
            mView.setAlpha(0F);
            mZoomView.setVisibility(View.VISIBLE);
            // Computed at once, using the zoom view's current measured size.
            mDestEffect = computeTargetEffect();

            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimator.start();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ScreenUtils.setPortraitDelayed(activity, 0);
        }
    }

    public void requestZoomOut() {
        if (mListener != null) {
            mListener.onZoomOutRequested();
        }
    }

    public void setLayoutReady(boolean ready) {
        // Only the first false-to-true change counts; later calls do nothing.
        if (!mLayoutReady && ready) {
            mLayoutReady = true;
            tryFinishAnimation();
        }
    }

    private void tryFinishAnimation() {
        // During zoom-out only portrait is requested here; onAnimationEnd then closes the screen.
        if ((mZoomFlags & FLAG_ZOOMING_OUT) == FLAG_ZOOMING_OUT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ScreenUtils.setPortraitDelayed(activity, 0);
            return;
        }
        if (mAnimationFinished && mLayoutReady) {
            mZoomView.setVisibility(View.INVISIBLE);
            mView.setAlpha(1);
            ScreenUtils.setLandscapeDelayed(activity, 100);
        }
    }

    /**
     * Scales the bitmap to fit inside the zoom view and centres it. A 1000x2000 view and a
     * 4000x2000 bitmap give scale min(0.25, 1.0) = 0.25, size 1000x500 and offsets 0 and
     * (2000-500)>>1 = 750, so the destination is (0, 750, 1000, 1250).
     */
    private ZoomEffect computeTargetEffect() {
        ZoomEffect effect = new ZoomEffect();
        Rect srcRect = new Rect();
        Rect destRect = new Rect();

        int destWidth = mZoomView.getMeasuredWidth();
        int destHeight = mZoomView.getMeasuredHeight();
        Bitmap bitmap = mSrcEffect.getBitmap();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float scale = Math.min((float) destWidth / bitmapWidth,
                (float) destHeight / bitmapHeight);
        int realWidth = (int) (bitmapWidth * scale);
        int realHeight = (int) (bitmapHeight * scale);
        int offsetX = (destWidth - realWidth) >> 1;
        int offsetY = (destHeight - realHeight) >> 1;

        srcRect.set(0, 0, (int) bitmapWidth, (int) bitmapHeight);
        destRect.set(offsetX, offsetY, offsetX + realWidth, offsetY + realHeight);
        effect.setSrcRect(srcRect);
        effect.setDestRect(destRect);
        return effect;
    }

    ValueAnimator.AnimatorUpdateListener updateListener = (animation) -> {
        applyAnimationFrame(animation);
    };

    private void applyAnimationFrame(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        // Reversing the fraction lets zoom-out run from the fitted rects back to the thumbnail's
        // rects with the same formulas.
        if ((mZoomFlags & FLAG_ZOOMING_OUT) == FLAG_ZOOMING_OUT) {
            fraction = 1f - fraction;
        }

        Rect srcBegin = mSrcEffect.getSrcRect();
        Rect destBegin = mSrcEffect.getDestRect();
        Rect srcEnd = mDestEffect.getSrcRect();
        Rect destEnd = mDestEffect.getDestRect();

        // Each edge moves linearly; a left edge going from 0 to 100 is 50 at fraction 0.5.
        int left = (int) (srcBegin.left + (srcEnd.left - srcBegin.left) * fraction);
        int top = (int) (srcBegin.top + (srcEnd.top - srcBegin.top) * fraction);
        int right = (int) (srcBegin.right + (srcEnd.right - srcBegin.right) * fraction);
        int bottom = (int) (srcBegin.bottom + (srcEnd.bottom - srcBegin.bottom) * fraction);
        mTempRect.set(left, top, right, bottom);

        float destLeft = destBegin.left + (destEnd.left - destBegin.left) * fraction;
        float destTop = destBegin.top + (destEnd.top - destBegin.top) * fraction;
        float destRight = destBegin.right + (destEnd.right - destBegin.right) * fraction;
        float destBottom = destBegin.bottom + (destEnd.bottom - destBegin.bottom) * fraction;
        mTempRectF.set(destLeft, destTop, destRight, destBottom);

        mZoomView.setEffect(mSrcEffect.getBitmap(), mTempRect, mTempRectF, fraction);
    }

    Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Drops the measure listener so later measure passes cannot restart the zoom.
            mZoomView.setOnMeasureListener(null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mAnimationFinished = true;
            // Zoom-in flags are cleared before tryFinishAnimation, so it takes the finish branch
            // and not the zoom-out one.
            if ((mZoomFlags & FLAG_ZOOMING_IN) == FLAG_ZOOMING_IN) {
                mZoomFlags = 0;
                if (mListener != null) {
                    mListener.onZoomInFinished();
                }
            }
            tryFinishAnimation();
            // Zoom-out flags stay set through tryFinishAnimation so it requests portrait, then the
            // screen is closed.
            if ((mZoomFlags & FLAG_ZOOMING_OUT) == FLAG_ZOOMING_OUT) {
                mZoomFlags = 0;
                activity.onBackPressed();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private static float square(float value) {
        return value * value;
    }
}
