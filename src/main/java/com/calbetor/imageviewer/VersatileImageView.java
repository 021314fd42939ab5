/*
 * Displays a tiled image source inside a view and lets the user pan, pinch-zoom, double-tap-zoom
 * and fling it, drawing through the source on each frame. The current on-screen placement lives in
 * displayRect. Once the source reports a positive width, onDraw fits it to the view and keeps that
 * fitted rect as baseRect, which later gestures return to. Touches go first to a GestureDetector
 * for taps and flings, then to onTouchEvent for drag and pinch. Gesture-driven changes pass
 * through zoomAt, constrainRect or the RectAnimator before the next draw. A view-size change
 * clears the fit so the next draw refits, and until a fit exists touches get default View
 * handling.
 */
package com.calbetor.imageviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.calbetor.imageviewer.cache.OnClickPagerListener;
import com.calbetor.imageviewer.cache.TileImageSource;
import com.transsion.aigallery.R;
import com.transsion.aigallery.arch.anim.RectAnimator;
import com.transsion.aigallery.utils.RectUtils;

public class VersatileImageView extends View  {
private static final String TAG = "VersatileImageView";

/**
 * Supplies the image size through its displayRect bounds and draws the tiles; while it is null
 * nothing is drawn and touches get default View handling.
 */
TileImageSource imageDecoder = null;
private GestureDetector gestureDetector;
private int viewWidth;
private int viewHeight;

/**
 * Full view area handed to the source when drawing, rebuilt on every onDraw.
 */
private Rect viewRect = new Rect();
/**
 * Fitted placement computed by initDisplayRect; double tap and pinch release animate back to it,
 * and isAtBaseWidth compares against its width.
 */
private RectF baseRect = new RectF();
/**
 * Where the image is currently drawn, in view pixels; it may extend past the view edges while
 * zoomed.
 */
private RectF displayRect = new RectF();
/**
 * Scratch rect for animation targets, so a target is never displayRect itself, which the animator
 * moves and constrainRect would edit in place.
 */
private RectF tempRect = new RectF();
private PointF pinchCenter = new PointF();
private PointF lastTouch = new PointF();
private PointF downTouch = new PointF();
private boolean scaling = false;
private boolean dragging = false;
/**
 * Copy of displayRect taken at pinch or drag start; each pinch move rescales from this copy so
 * scale factors do not compound.
 */
private RectF scaleStartRect = new RectF();

/**
 * Both limits are overwritten by fitRectToView: maxScale caps the image width against the source
 * width, and minScale is the double-tap zoom factor.
 */
private float maxScale = 2.0f;
private float minScale = 2.0f;

private long downTime;

private OnClickPagerListener clickPagerListener;

public VersatileImageView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initGestures(context);
    setClickable(true);
}

/**
 * The 280 passed here matches the cap that animateToRect puts on its computed durations.
 */
private RectAnimator animator = new RectAnimator(280, new DecelerateInterpolator(0.75f));


/**
 * Filtering and dithering smooth bitmaps that are drawn scaled while zoomed.
 */
private Paint bitmapPaint = createBitmapPaint();
private Paint textPaint = createTextPaint();

private static Paint createBitmapPaint() {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setDither(true);
    return paint;
}

private static Paint createTextPaint() {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextSize(25);
    paint.setColor(Color.BLACK);
    return paint;
}

/**
 * onTouchEvent feeds events to this detector first and stops as soon as it reports one as handled.
 */
private void initGestures(Context context) {
    GestureDetector.SimpleOnGestureListener ml = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.d(TAG, "===========onDoubleTap::");
            // Double tap toggles between the fitted size and a zoom centred on the tap point.
            zoomToPoint((int)event.getX(), (int)event.getY());
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // This fires only after the double-tap window has passed, so a double tap does not
            // also trigger the pager click.
            if (clickPagerListener != null) {
                clickPagerListener.onPagerClick(VersatileImageView.this);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i(TAG, "onFling=========" + velocityX + "," + velocityY);
            //如果图片正在拖拽,则更新偏移
            if (dragging) {
                // Projects the fling 0.2 s ahead: a velocityX of 3000 px/s shifts the target 600
                // px right, and animateToRect then pulls it back inside the view edges.
                tempRect.set(displayRect);
                float duration = 0.2f;
                tempRect.offset(velocityX * duration, velocityY * duration);
                animateToRect(tempRect);
                dragging = false;
                return true;
            } else {
                // A fling that is not part of a drag is left unhandled, so onTouchEvent still runs
                // its own switch for the event.
                return false;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning true makes the detector report a plain tap's up event as handled, so
            // onTouchEvent returns before its own ACTION_UP branch.
            return true;
        }
    };
    gestureDetector = new GestureDetector(context, ml);
}


/**
 * 约束图片显示区域
 *
 * @param rect rect
 */
private void constrainRect(RectF rect) {
    //若图片显示宽度小于屏幕宽度，平分剩余空间
    if (rect.width() < viewWidth) {
        // A rect narrower than the view is centred: width 540 in a 1080 view gets left 270 and
        // right 810, so both gaps are positive and the edge checks below leave that axis alone.
        float width = rect.width();
        float offset = (viewWidth - width) * 0.5f;
        rect.left = offset;
        rect.right = offset + width;
    }
    if (rect.height() < viewHeight) {
        float height = rect.height();
        float offset = (viewHeight - height) * 0.5f;
        rect.top = offset;
        rect.bottom = offset + height;
    }

    //如果图片高度大于屏幕高度
    if (rect.top < 0 && rect.bottom < viewHeight) {
        // Taller than the view with a gap at the bottom: shift down by the smaller of that gap and
        // the overhang at the top, so top -300 and bottom 1800 in a 1920 view move down 120.
        float o = Math.min(viewHeight - rect.bottom, -rect.top);
        rect.offset(0, o);
    } else if (rect.top > 0 && rect.bottom > viewHeight) {
        // Mirror case, with a gap at the top: shift up until the top reaches 0 or the bottom
        // reaches the view bottom.
        float o = Math.min(rect.top, rect.bottom - viewHeight);
        rect.offset(0, -o);
    }
    //如果图片宽度大于屏幕宽度，而右贴近屏幕右边
    //如果图片宽度大于屏幕宽度，而左贴近屏幕左边
    if (rect.left < 0 && rect.right < viewWidth) {
        //限制图片右边和屏幕右边重合
        rect.offset(Math.min(viewWidth - rect.right, viewWidth - rect.right), 0);
    } else if (rect.left > 0 && rect.right > viewWidth) {
        // Gap on the left: shift left by the smaller of the left gap and the right overhang.
        float o = Math.min(rect.left, rect.right - viewWidth);
        rect.offset(-o, 0);
    }

}

/**
 * 以某个点为中心点，进行缩放动画
 *
 * @param x x
 * @param y y
 */
private void zoomToPoint(int x, int y) {
    // Before the first fit, baseRect is still empty, so there is nothing to toggle against.
    if (!displayRectInit) {
        return;
    }

    if (!displayRect.contains(x, y)) {
        //如果双击点在显示 区域之外，直接返回
        return;
    }

    // Any size other than the fitted one, larger or smaller, animates back to baseRect; a double
    // tap zooms in only at the fitted size.
    if (!RectUtils.isFloatEqual(baseRect.width(), displayRect.width())) {
        //做恢复初始显示的动画
        animator.animate(this, displayRect, baseRect);
    } else {
        //放大，向点击中心点方向放大
        zoomAt(x, y, minScale, true, true);
    }
}


/**
 * 以某个点为中心点，进行缩放
 * ，可选动画过渡及约束边界
 */
private void zoomAt(float pivotX, float pivotY, float scale, boolean animate, boolean constrain) {
    Rect bounds = imageDecoder.displayRect;
    // Caps the result at the source width times maxScale. With a source 2000 wide, maxScale 2 and
    // a rect 3000 wide, a requested scale of 2 becomes 4000/3000 ≈ 1.33.
    if (displayRect.width() * scale > bounds.width() * maxScale) {
        scale = (bounds.width() * maxScale) / displayRect.width();
    }

    // Scales distances from the pivot so the image point under it stays fixed: pivot 540, left 0
    // and scale 2 give left -540 and, for width 1080, right 1620.
    float left = pivotX - (pivotX - displayRect.left) * scale;
    float top = pivotY - (pivotY - displayRect.top) * scale;
    float width = displayRect.width() * scale;
    float height = displayRect.height() * scale;

    // The animated path builds the target in tempRect; otherwise displayRect is edited at once,
    // which the pinch uses with constraint off.
    if (animate) {
        //做拉伸动画过渡
        tempRect.set(left, top, left + width, top + height);

        if (constrain) {
            //移动图片时受约束
            constrainRect(tempRect);
        }

        animator.animate(this, displayRect, tempRect);
    } else {
        displayRect.left = left;
        displayRect.top = top;
        displayRect.right = displayRect.left + width;
        displayRect.bottom = displayRect.top + height;
        if (constrain) {
            constrainRect(displayRect);
        }
    }
    imageDecoder.updateBounds(displayRect);
}

/**
 * Loads the image info and attaches this view before invalidating; the fit itself happens in a
 * later onDraw, once the source reports a positive width.
 */
public void setImageDecoder(TileImageSource imageDecoder) {
    this.imageDecoder = imageDecoder;
    if (imageDecoder != null) {
        imageDecoder.loadImageInfo();
        imageDecoder.setView(this);
    }
    invalidate();
}

/**
 * Drops cached tiles and snaps the placement back to the fitted rect without animating.
 */
public void reload() {
    if (imageDecoder == null) {
        return;
    }
    Log.i(TAG, "=mImageDecoder=======" + imageDecoder.getUri());
    imageDecoder.recycleTiles();
    displayRect.set(baseRect);
}

/**
 * True once displayRect and baseRect hold a fit for the current view size; onDraw clears it when
 * the size changes.
 */
private boolean displayRectInit = false;

private void initDisplayRect() {
    if (displayRectInit) {
        return;
    }

    // Returning here leaves the flag false, so every later onDraw retries until the source knows
    // its size.
    if (imageDecoder.displayRect.width() <= 0) {
        return;
    }

    displayRectInit = true;

    fitRectToView(displayRect);

    // The fitted rect is remembered as the reset target for double tap and pinch release.
    baseRect.set(displayRect);
}

@Override
public void setOnLongClickListener(@Nullable OnLongClickListener l) {
    super.setOnLongClickListener(l);
}

private void fitRectToView(RectF rect) {
    Rect bounds = imageDecoder.displayRect;
    int w = bounds.width();
    // A zero or negative source width yields an empty rect and leaves the scale limits unchanged.
    if (w <= 0) {
        rect.set(0, 0, 0, 0);
        return;
    }
    int h = bounds.height();
    float imWidth = (float)w;
    float imHeight = (float)h;
    // Aspect fit: a 2000×1000 image in a 1080×1920 view gives ratios 0.54 and 1.92, so the smaller
    // 0.54 wins and the image becomes 1080×540.
    float widthPercent = viewWidth / imWidth;
    float heightPercent = viewHeight / imHeight;
    //选择最小比例
    float percent = Math.min(widthPercent, heightPercent);

    //计算缩放后的图片宽高
    int im_w = (int)(percent * imWidth);
    int im_h = (int)(percent * imHeight);

    //计算出图片的左上角点坐标
    int startX = viewWidth - im_w >> 1;
    // The shift applies after the subtraction because subtraction binds tighter: (1920 - 540) >> 1
    // = 690 centres the example vertically.
    int startY = viewHeight - im_h >> 1;

    // The limiting axis is set to the exact view size rather than the truncated product, so the
    // example becomes (0, 690, 1080, 1230).
    if (heightPercent > widthPercent) {
        //略去x轴方向空隙
        rect.set(0, startY, viewWidth, startY + im_h);
    } else {
        //略去y轴方向空隙
        rect.set(startX, 0, startX + im_w, viewHeight);
    }

    // minScale is the factor that makes the fitted rect cover the view in both directions, but at
    // least 1.8: the example gives max(1, 1920/540 ≈ 3.56) = 3.56.
    float scaleMin = viewWidth / rect.width();
    scaleMin = Math.max(scaleMin, viewHeight / rect.height());
    scaleMin = Math.max(1.8f, scaleMin);
    minScale = scaleMin;


    // maxScale is 1.5 times the larger view-to-source ratio, raised to at least minScale and 2.
    // The example gives 1.92 × 1.5 = 2.88, raised to 3.56; zoomAt compares it against the source
    // width, not the fitted width.
    float maxScale = Math.max(viewWidth / imWidth, viewHeight / imHeight);
    maxScale *= 1.5f;
    maxScale = Math.max(maxScale, minScale);
    maxScale = Math.max(maxScale, 2.0f);
    this.maxScale = maxScale;
}

@Override
protected void onDraw(Canvas canvas) {
    //为显示图片做准备
    if (imageDecoder == null) {
        return;
    }

    //当控件尺寸发生变化，需要重新计算显示区域
    if (viewWidth != getWidth() || viewHeight != getHeight()) {
        // A size change, including the first frame, clears the fit so initDisplayRect recomputes
        // the placement and scale limits for the new size.
        viewWidth = getWidth();
        viewHeight = getHeight();
        displayRectInit = false;
    }

    viewRect.set(0, 0, viewWidth, viewHeight);

    //初始化displayRect
    initDisplayRect();

    Log.d(TAG, "onDraw:mDisplayRectInit:" + displayRectInit + ":::" + displayRect);

    // Until a fit exists, the only thing ever drawn is the error hint after a failed load.
    if (!displayRectInit) {
        if (imageDecoder.isLoadFailed()) {
            drawErrorHint(canvas);
        }
        return;
    }

    imageDecoder.draw(canvas, viewRect, displayRect, bitmapPaint, scaling);
}

private void drawErrorHint(Canvas canvas) {
    String error = getResources().getString(R.string.error_image_hint);
    int width = (int)textPaint.measureText(error);
    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    int height = (int)(fontMetrics.descent - fontMetrics.ascent);

    // Centres the text horizontally by its measured width; the y value is the drawText baseline,
    // placed half the font height above the view centre.
    canvas.drawText(error, (viewWidth >> 1) - (width >> 1), (viewHeight >> 1) - (height >> 1), textPaint);
}


/**
 * 是否是适合显示的尺寸
 */
private boolean isAtFitScale() {
    // Also true below the fitted width, so a pinch that shrinks the image counts as needing a
    // reset.
    return isAtBaseWidth() || displayRect.width() <= baseRect.width();
}

/**
 * 是否恢复了初始尺寸
 */
private boolean isAtBaseWidth() {
    return RectUtils.isFloatEqual(displayRect.width(), baseRect.width());
}

/**
 * 操作(滑动、双指分离或缩回、对图片进行各种操作)
 */
@Override
public boolean onTouchEvent(MotionEvent event) {
    // With no fit there is no placement to move, so the default View handling applies.
    if (imageDecoder == null || !displayRectInit) {
        return super.onTouchEvent(event);
    }

    int pointerCount = event.getPointerCount();

    // Taps, double taps and drag flings recognised by the detector end handling here.
    if (gestureDetector.onTouchEvent(event)) {
        return true;
    }

    switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            //按下
            if (pointerCount == 1 && animator.isAnimating()) {
                return false;
            }

            stopAnimation();

            // For a second finger, store the start distance, midpoint and rect so ACTION_MOVE can
            // scale relative to this moment, and block parent interception.
            if (pointerCount == 2) {
                stopAnimation();
                pinchStartDistance = distance(event.getX(0), event.getX(1),
                        event.getY(0), event.getY(1));
                pinchCenter.set(
                        (event.getX(0) + event.getX(1)) / 2.0f,
                        (event.getY(0) + event.getY(1)) / 2.0f
                );

                scaleStartRect.set(displayRect);
                scaling = true;
                setParentDisallowIntercept(true);
            }

            if (dragging && pointerCount > 1) {
                //如果正在拖拽时的第二指按下，模式切换为缩放
                dragging = false;
            }

            // A drag starts only when the finger lands on the image; elsewhere dragging stays
            // false and later moves are not applied.
            if (pointerCount == 1) {
                stopAnimation();

                if (scaling) {
                    scaling = false;
                }

                //单击
                float x = event.getX();
                float y = event.getY();
                dragging = false;
                if (displayRect.contains(x, y)) {
                    dragging = true;
                    downTime = SystemClock.uptimeMillis();
                    scaleStartRect.set(displayRect);
                    lastTouch.set(x, y);
                    downTouch.set(lastTouch);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            Log.d(TAG, "==mIsScale=" + scaling + "：：：：" + pointerCount);
            // On ACTION_POINTER_UP the count still includes the lifting finger, so a two-finger
            // pinch ends when either finger lifts, while with three fingers down lifting one keeps
            // scaling.
            if ((scaling) && pointerCount <= 2) {
                scaling = false;
                Log.d(TAG, "==mIsScale=====ACTION_UP=======================");

                // A pinch that ends at or below the fitted width snaps back to baseRect; otherwise
                // a copy of the current rect is animated to its constrained position.
                if (needsFitReset()) {
                    animateToRect(baseRect);
                } else {
                    // The copy matters because animateToRect constrains its argument in place, and
                    // passing displayRect would make the start and the target the same rect.
                    tempRect.set(displayRect);

                    animateToRect(tempRect);
                }
            } else if (dragging) {
                dragging = false;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            //移动
            if (scaling) {
                if (pointerCount >= 2) {
                    //多点触摸情况
                    float dis = distance(event.getX(0), event.getX(1),
                            event.getY(0), event.getY(1));
                    // Fingers moving from 200 to 300 px apart give s = 1.5, applied to the start
                    // snapshot around the start midpoint.
                    float s = dis / pinchStartDistance;
                    displayRect.set(scaleStartRect);
                    // Constraint is skipped during the pinch and applied by animateToRect when it
                    // ends.
                    zoomAt(pinchCenter.x, pinchCenter.y, s, false, false);
                    setParentDisallowIntercept(true);
                } else if (pointerCount == 1) {
                    //只剩单指时结束缩放，交由父控件处理
                    scaling = false;
                    // With one finger left the pinch ends, and the event is returned unconsumed so
                    // the parent may take over.
                    setParentDisallowIntercept(false);
                    return false;
                }
            } else if (dragging && !isAtBaseWidth()) {
                // Panning applies only away from the fitted width: the move is applied and clamped
                // first, then the code decides whether to keep the gesture or release it.
                boolean atWValide = false;
                float dx = event.getX() - lastTouch.x;
                float dy = event.getY() - lastTouch.y;
                lastTouch.set(event.getX(), event.getY());
                displayRect.offset(dx, dy);

                //拖动后约束在边界内
                constrainRect(displayRect);

                // Only an image at least as wide or as tall as the view can claim the gesture.
                if (displayRect.width() >= viewWidth || displayRect.height() >= viewHeight) {
                    //不可超出边界
                    atWValide = true;
                }

                //若已经滑到边界了
                //x轴无法继续滑动
                //x轴正方向滑不动了
                if (atWValide && dx <= 1e-5f && RectUtils.isFloatEqual(viewWidth, displayRect.right)) {
                    atWValide = false;
                }
                //x轴负方向滑不动了
                if (atWValide && dx >= -1e-5f && RectUtils.isFloatEqual(0, displayRect.left)) {
                    atWValide = false;
                }

                // If the right edge sits on the view edge and the finger moves left or holds
                // still, or the left edge sits at 0 and it moves right or holds still, the event
                // goes back unconsumed and interception stays allowed, so the parent can take the
                // swipe.
                if (atWValide) {

                    setParentDisallowIntercept(true);

                } else {
                    return false;
                }
            }
    }

    invalidate();
    return true;
}

/**
 * 是否需要将缩放图片恢复至初始尺寸
 */
private boolean needsFitReset() {
    return isAtFitScale();
}

private float pinchStartDistance;

/**
 * 停止动画
 */
private void stopAnimation() {
    animator.cancelAnimation();
}

private void animateToRect(RectF toRect) {
    Log.d(TAG, "===toDisplayRect=======================");
    // Constrains the target in place before it is measured and animated.
    constrainRect(toRect);
    float percentX = Math.abs(displayRect.top - toRect.top);
    float percentY = Math.abs(displayRect.left - toRect.left);
    float percent = Math.max(percentX, percentY);

    // Duration is 140 ms plus 140 ms per view width moved, using the larger of the top and left
    // shifts and capped at 280, so a 540 px shift in a 1080 view takes 210 ms.
    float p = percent / viewWidth + 1.0f;

    long time = (long)(140 * p);

    time = Math.min(time, 280);

    animator.animateWithDuration(this, displayRect, toRect, time);
}

private void setParentDisallowIntercept(boolean b) {
    ViewParent parent = getParent();
    if (parent != null) {
        parent.requestDisallowInterceptTouchEvent(b);
    }
}

private float distance(float x0, float x1, float y0, float y1) {
    float dx = x0 - x1;
    float dy = y0 - y1;
    return (float)Math.sqrt(dx * dx + dy * dy);
}

public void setOnClickPagerListener(OnClickPagerListener listener) {
    clickPagerListener = listener;
}

/**
 * Any degree that is not a multiple of 180 picks landscape: 90 and 270 give landscape, 0 and 180
 * give portrait, and since Java's % keeps the sign, -90 gives landscape too.
 */
public static int pickIntByRotation(final int degree, final int portrait, final int landscape) {
    final int rotation = degree % 180;
    return rotation != 0 ? landscape : portrait;
}

/**
 * Same rule as pickIntByRotation, for float values.
 */
public static float pickFloatByRotation(final int degree, final float portrait, final float landscape) {
    final int rotation = degree % 180;
    return rotation != 0 ? landscape : portrait;
}
}
