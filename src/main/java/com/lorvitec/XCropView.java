/*
 * The crop box is held as a Rect in view pixels, set from outside with setCropRect and
 * setCropLimitation and read back as a copy. A down event picks what a drag moves: each edge
 * within TOUCH pixels of the finger, so a corner moves two edges, or else the whole box when the
 * finger is inside it. Each move event applies the step since the last event, repaints and
 * notifies the activity, if one is set.
 */
package com.lorvitec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop box over the picture: outside it is darkened, inside are thirds lines; dragging near an
 * edge or corner moves that edge, dragging inside moves the box, always within the limitation.
 */
public class XCropView extends View {
    /**
     * Distance in pixels within which a down event grabs an edge.
     */
    private static final int TOUCH = 48;
    /**
     * Smallest width and height an edge drag leaves the box.
     */
    private static final int MIN = 64;
    private final Rect crop = new Rect();
    private final Rect limit = new Rect();
    private final Paint shade = new Paint();
    private final Paint line = new Paint();
    private ImgEditActivity activity;
    private boolean gridline;
    /**
     * Set on each down event and kept for the moves that follow it.
     */
    private boolean left, top, right, bottom, inside;
    private float lastX, lastY;

    public XCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x99000000);
        line.setColor(0xFFFFFFFF);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2);
    }

    public void setActivity(ImgEditActivity activity) {
        this.activity = activity;
    }

    public void setCropRect(Rect rect) {
        crop.set(rect);
        invalidate();
    }

    public void setCropLimitation(Rect rect) {
        limit.set(rect);
    }

    public Rect getCropRect() {
        return new Rect(crop);
    }

    public void setGridlineValid(boolean valid) {
        gridline = valid;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Four shade rects cover the area outside the box: full-width bands above and below it,
        // and strips to its left and right between its top and bottom.
        canvas.drawRect(0, 0, getWidth(), crop.top, shade);
        canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, shade);
        canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, shade);
        canvas.drawRect(crop, line);
        if (gridline) {
            for (int i = 1; i < 3; i++) {
                // The i = 1 and i = 2 lines fall at the thirds: a box from 0 to 300 gets lines at
                // 100 and 200.
                float x = crop.left + crop.width() * i / 3f;
                float y = crop.top + crop.height() * i / 3f;
                canvas.drawLine(x, crop.top, x, crop.bottom, line);
                canvas.drawLine(crop.left, y, crop.right, y, line);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Several flags can be true together, for example left and top for the top-left
            // corner.
            left = Math.abs(x - crop.left) < TOUCH;
            right = Math.abs(x - crop.right) < TOUCH;
            top = Math.abs(y - crop.top) < TOUCH;
            bottom = Math.abs(y - crop.bottom) < TOUCH;
            inside = !(left || right || top || bottom) && crop.contains((int) x, (int) y);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            int dx = (int) (x - lastX);
            int dy = (int) (y - lastY);
            if (inside) {
                // The step is clamped so the box keeps its size and stays inside the limitation:
                // with crop.left 100 and limit.left 50, a step of -80 becomes -50.
                dx = Math.max(limit.left - crop.left, Math.min(limit.right - crop.right, dx));
                dy = Math.max(limit.top - crop.top, Math.min(limit.bottom - crop.bottom, dy));
                crop.offset(dx, dy);
            } else {
                // Each edge stays inside the limitation and at least MIN from the opposite edge:
                // with left 100, right 300 and limit.left 50, a step of +200 stops the left edge
                // at 236.
                if (left) crop.left = Math.max(limit.left, Math.min(crop.right - MIN, crop.left + dx));
                if (right) crop.right = Math.min(limit.right, Math.max(crop.left + MIN, crop.right + dx));
                if (top) crop.top = Math.max(limit.top, Math.min(crop.bottom - MIN, crop.top + dy));
                if (bottom) crop.bottom = Math.min(limit.bottom, Math.max(crop.top + MIN, crop.bottom + dy));
            }
            invalidate();
            if (activity != null) {
                activity.updateApplyButton();
            }
        }
        // The position is stored on every event, so the first move step is measured from the down
        // point.
        lastX = x;
        lastY = y;
        // Every event is consumed, so the view keeps receiving the moves after its down event.
        return true;
    }
}
