/*
 * Forwards touch events to a GestureDetector and a ScaleGestureDetector and translates their
 * callbacks into coordinate calls on one Listener. onTouchEvent feeds both detectors and brackets
 * them with onDown and onUp of the listener. While enabled it consumes every event, so the view
 * keeps receiving the rest of a gesture after its ACTION_DOWN. While disabled no detector sees the
 * events.
 */
package com.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/** Turns touch events into coordinate callbacks: taps, scrolls, flings and pinches. */
public class GestureHandler {
    public interface Listener {
        boolean onSingleTapConfirmed(float x, float y);
        boolean onDoubleTap(float x, float y);
        /** step = last - current position; total = current - down position. */
        boolean onScroll(float stepX, float stepY, float totalX, float totalY);
        boolean onFlingPixels(float pixelX, float pixelY);
        boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY);
        boolean onScaleBegin(float focusX, float focusY);
        boolean onScale(float focusX, float focusY, float scale);
        void onScaleEnd();
        void onDown(float x, float y);
        void onUp();
    }

    private final Listener listener;
    private final GestureDetector detector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Cleared by setEnabled; while false, onTouchEvent returns at once.
     */
    private boolean enabled = true;

    public GestureHandler(Context context, final Listener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSingleTapConfirmed(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
                // The detector's distance is the last position minus the current one, which is the
                // step the listener expects; the total is computed from the down event, e.g. down
                // at x 100 and now at 160 gives totalX 60.
                return listener.onScroll(dx, dy, e.getX() - down.getX(), e.getY() - down.getY());
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
                // The displacement from the first to the last event is reported before the
                // velocity callback. Its return value is ignored; only onFling decides what this
                // callback returns.
                listener.onFlingPixels(end.getX() - start.getX(), end.getY() - start.getY());
                return listener.onFling(start, end, vx, vy);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                return listener.onScaleBegin(d.getFocusX(), d.getFocusY());
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                return listener.onScale(d.getFocusX(), d.getFocusY(), d.getScaleFactor());
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                listener.onScaleEnd();
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        // onDown is called before the detectors see the event, so the listener is told of the new
        // touch before any scroll, scale or tap callback it leads to.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.onDown(event.getX(), event.getY());
        }
        // The scale detector runs first, so during a pinch the listener gets the scale callbacks
        // for an event before any scroll callback for the same event.
        scaleDetector.onTouchEvent(event);
        detector.onTouchEvent(event);
        // onUp comes after both detectors have handled the up event, so a fling ending on it is
        // reported before onUp.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            listener.onUp();
        }
        return true;
    }
}
