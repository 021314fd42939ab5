/*
 * setup stores the assets, the text input and the picture, reads the frame list and opens the
 * whole picture as the photo window; the view becomes ready only if that succeeds. setFrame swaps
 * the overlay and moves the window to the chosen frame's margins. compose paints everything in
 * picture pixels. onDraw only scales and centres that drawing to fit the view, and renderToBitmap
 * paints it unscaled into a new bitmap. Touches are mapped back through the same scale: a drag
 * pans the photo, a pinch zooms it, and a still tap on a text box hands that element to the text
 * input until onTextConfirmed.
 */
package com.transsion.frame;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.common.XTextInput;

import java.io.IOException;
import java.io.InputStream;

/**
 * Puts the picture into a frame template of assets/frame/frames.json: the overlay image covers
 * the whole picture, the photo shows in the window left by the bg_* margins (per cent of the
 * picture) and can be panned and pinched there, and each text element (its box in per cent too)
 * is edited by a tap. UI state: 0 not set up, 1 ready, 2 busy editing a text.
 */
public class XFrameView extends View implements XTextInput.Callback {
    static final String CONFIG = "frame/frames.json";

    private final FrameConfig config = new FrameConfig();
    private final ZoomableBackground background = new ZoomableBackground();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private AssetManager assets;
    private XTextInput textInput;
    private Bitmap input;
    private Bitmap overlay;
    private FrameConfig.Frame frame;
    private FrameConfig.Element editing;
    private int templateId;
    private int uiState;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean moved;

    public XFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The zoom is multiplicative: a zoom of 2 with a step factor of 1.1 becomes 2.2.
                background.setScale(background.getZoomLevel() * d.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    /** Shows bmp (not recycled here) in a view of viewW x viewH; no frame is chosen yet. */
    public boolean setup(AssetManager assets, XTextInput input, int viewW, int viewH, Bitmap bmp) {
        this.assets = assets;
        this.textInput = input;
        this.input = bmp;
        templateId = 0;
        frame = null;
        uiState = 0;
        // On failure uiState stays 0, so onDraw, renderToBitmap and onTouchEvent do nothing, and
        // the text input's callback is never set.
        if (bmp == null || !config.loadConfig(assets, CONFIG)) {
            return false;
        }
        textInput.setCallback(this);
        background.loadImage(null, bmp);
        // With no frame yet, all margins are 0 and the window is the whole picture.
        setWindow(0, 0, 0, 0);
        uiState = 1;
        invalidate();
        return true;
    }

    private void setWindow(int left, int right, int top, int bottom) {
        int w = input.getWidth();
        int h = input.getHeight();
        // Per-cent margins become picture pixels, with integer division truncating. For a 1000x800
        // picture with left 10, right 5, top 0 and bottom 20, the viewport runs from 100 to 950
        // across and from 0 to 640 down.
        background.setViewPort(w * left / 100, w - w * right / 100, h * top / 100, h - h * bottom / 100);
        background.reset();
    }

    /** Chooses template templateNo (1-based). */
    public void setFrame(int templateNo) {
        // Numbers are 1-based. An out-of-range number is ignored and the current frame stays.
        if (templateNo < 1 || templateNo > config.frames.size()) {
            return;
        }
        templateId = templateNo;
        frame = config.frames.get(templateNo - 1);
        // Cleared first, so if the new overlay fails to load, no overlay from the previous frame
        // is left. decodeStream can also yield null, which compose checks.
        overlay = null;
        try (InputStream in = assets.open(frame.overlayPath)) {
            overlay = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            overlay = null;
        }
        setWindow(frame.bgLeft, frame.bgRight, frame.bgTop, frame.bgBottom);
        invalidate();
    }

    public int getUIState() {
        return uiState;
    }

    public boolean isBusy() {
        return uiState == 2;
    }

    public int getCurrTemplateId() {
        return templateId;
    }

    /** The framed picture at the size of the input, or null before setup. */
    public Bitmap renderToBitmap() {
        if (uiState == 0) {
            return null;
        }
        // The output has the input's pixel size whatever the view's size is, because compose works
        // in input pixels.
        Bitmap out = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        compose(new Canvas(out));
        return out;
    }

    /** Leaves the frame; the input bitmap belongs to the caller. */
    public void release() {
        // textInput is still null if setup was never called.
        if (textInput != null) {
            textInput.hide();
            textInput.setCallback(null);
        }
        uiState = 0;
        frame = null;
        overlay = null;
        // The bitmaps are only dereferenced here, not recycled.
        input = null;
    }

    /** Back closes an open text input first. */
    public boolean handleBackPressed() {
        // Back is consumed only while a text is being edited.
        if (uiState == 2) {
            textInput.hide();
            uiState = 1;
            return true;
        }
        return false;
    }

    @Override
    public void onTextConfirmed(String text) {
        textInput.hide();
        if (editing != null) {
            // The text is stored on the element itself, so both later draws and renderToBitmap
            // show it.
            editing.text = text;
        }
        editing = null;
        uiState = 1;
        invalidate();
    }

    private void compose(Canvas canvas) {
        // Black fills whatever the window and the overlay leave uncovered.
        canvas.drawColor(Color.BLACK);
        canvas.save();
        // The clip keeps the panned or zoomed photo inside the window.
        canvas.clipRect(background.getViewPort());
        background.render(canvas);
        canvas.restore();
        if (frame == null) {
            return;
        }
        Rect all = new Rect(0, 0, input.getWidth(), input.getHeight());
        if (overlay != null) {
            // A null source rect takes the whole overlay, stretched over the whole picture.
            canvas.drawBitmap(overlay, null, all, null);
        }
        for (FrameConfig.Element e : frame.elements) {
            Rect box = box(e);
            textPaint.setColor(Color.parseColor(e.color));
            // The text is 80% of the box height, with its baseline 20% above the box bottom: a
            // 50-pixel box gives 40-pixel text on a baseline 10 pixels up. A colour string that
            // parseColor cannot read throws here.
            textPaint.setTextSize(box.height() * 0.8f);
            textPaint.setTypeface(Typeface.create(e.font, Typeface.NORMAL));
            canvas.drawText(e.text, box.left, box.bottom - box.height() * 0.2f, textPaint);
        }
    }

    private Rect box(FrameConfig.Element e) {
        int w = input.getWidth();
        int h = input.getHeight();
        // Each margin is measured from its own side. In 1000x800 with left 10, top 5, right 20 and
        // bottom 75, the box is (100, 40, 800, 200).
        return new Rect(w * e.left / 100, h * e.top / 100, w - w * e.right / 100, h - h * e.bottom / 100);
    }

    private float scale() {
        // This is the fit factor: a 1080x1440 picture in a 540x960 view gives min(0.5, 0.667) =
        // 0.5.
        return Math.min(getWidth() / (float) input.getWidth(), getHeight() / (float) input.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before layout the width is 0, and the scale would then be 0.
        if (uiState == 0 || getWidth() == 0) {
            return;
        }
        float s = scale();
        canvas.save();
        // The scaled picture is centred: the example above draws 540x720, offset by (0, 120).
        canvas.translate((getWidth() - input.getWidth() * s) / 2, (getHeight() - input.getHeight() * s) / 2);
        canvas.scale(s, s);
        compose(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is consumed, even when the view is not ready or a text edit is open, but
        // only the ready state acts on it.
        if (uiState != 1) {
            return true;
        }
        scaleDetector.onTouchEvent(ev);
        float s = scale();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            lastY = ev.getY();
            downX = lastX;
            downY = lastY;
            moved = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1) {
            // A gesture counts as moved once it goes past the touch slop from the down point. Only
            // a gesture that never moved can open a text on release.
            if (Math.hypot(ev.getX() - downX, ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                moved = true;
            }
            // Screen distance is divided by the scale to get picture distance: a 10-pixel drag at
            // scale 0.5 pans 20 picture pixels, truncated to an int.
            background.pan((int) ((ev.getX() - lastX) / s), (int) ((ev.getY() - lastY) / s));
            lastX = ev.getX();
            lastY = ev.getY();
            invalidate();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // The next position is taken from the finger that stays: if index 0 lifts, index 1 is
            // used. This keeps the next move from jumping, and marking the gesture as moved stops
            // a pinch from counting as a tap.
            int i = ev.getActionIndex() == 0 ? 1 : 0;
            lastX = ev.getX(i);
            lastY = ev.getY(i);
            moved = true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && frame != null && !moved) {
            // This reverses onDraw's translate and scale: screen x 270 with offset 0 at scale 0.5
            // gives picture x 540.
            float x = (ev.getX() - (getWidth() - input.getWidth() * s) / 2) / s;
            float y = (ev.getY() - (getHeight() - input.getHeight() * s) / 2) / s;
            for (FrameConfig.Element e : frame.elements) {
                // The first element in list order whose box holds the point is edited. uiState 2
                // then blocks touches until onTextConfirmed or back.
                if (box(e).contains((int) x, (int) y)) {
                    editing = e;
                    uiState = 2;
                    textInput.show(e.length, e.text);
                    textInput.bringToFront();
                    break;
                }
            }
        }
        return true;
    }
}
