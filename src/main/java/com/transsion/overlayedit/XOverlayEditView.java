/*
 * Hosts a view that shows a bitmap scaled to fit and lets the user add, select, drag, scale,
 * rotate, delete and (for text) edit overlay widgets on it, then renders them at full resolution.
 * Control is driven by the integer uiState: setup() moves it from 0 to 1, and the gesture
 * listener's onDown, onScroll, onDoubleTap and onUp callbacks move it between the editing states.
 * The widget map's iteration order is both the draw order and the reverse of the hit-test order.
 * updateBounds() fills the shared corners and contentBounds fields, which hitTestHandle(),
 * drawFocusOutline() and keepInView() then read, so it must run before them.
 */
package com.transsion.overlayedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.common.GeometryUtils;
import com.common.GestureHandler;
import com.common.IconDrawer;
import com.common.XTextInput;
import com.lorvitec.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

/**
 * Also receives text confirmed in the attached XTextInput through onTextConfirmed().
 */
public class XOverlayEditView extends View implements XTextInput.Callback
{
    private static final String BSP_TAG = "Gallery2/XOverlayEditView";

    private Context context = null;
    private XTextInput textInput = null;

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Source image, drawn scaled on screen and at full size by renderToBitmap(); recycled by
     * release().
     */
    private Bitmap inputBitmap = null;
    /**
     * Area of the view the scaled image covers, centred; widgets are created inside it and kept
     * near it by keepInView().
     */
    private Rect bgRect = new Rect();
    /**
     * Screen pixels per bitmap pixel, at most 1.0; its inverse maps widgets back to bitmap
     * coordinates.
     */
    private float bgScale = 0.0f;
    private Matrix bgMatrix = new Matrix();

    /**
     * Scale and angle of the focused widget at the moment a scale or rotate handle was pressed;
     * drags multiply or offset these.
     */
    private float startScale = 0;
    private int startAngle = 0;

    private OverGestureListener gestureListener = null;
    private GestureHandler gestureDetector = null;

    /**
     * 0 means not set up or released, 1 no focus, 2 a widget focused, 3 the focused widget was
     * tapped, 4 text input shown, 5 dragging, 6 remove handle pressed, 7 scale handle dragged, 8
     * rotate handle dragged.
     */
    private int uiState = 0;

    // Layers
    private LinkedHashMap<UUID, BaseWidget> widgets = null;
    /**
     * Widget that receives moves, handle drags and text edits; null when nothing is selected.
     */
    private BaseWidget focusedWgt = null;

    // Drawing Outline for focused widget
    private Path outlinePath = new Path();
    private PathEffect dashEffect = null;
    private Paint outlinePaint = new Paint();
    private RectF focusRect = new RectF();      // rectangle represent effect's content of selected item

    // corners of the focus outline and their bounding box
    private PointF[] corners = new PointF[4];
    private RectF contentBounds = new RectF();

    private IconDrawer removeIcon = null;
    private IconDrawer scaleIcon = null;
    private IconDrawer rotateIcon = null;

    // for scale & rotation
    private PointF originPoint = new PointF();
    /**
     * Touch-down position of a handle drag; onScroll adds its totals to this to get
     * touchCurrentPoint, measured around originPoint, the widget centre.
     */
    private PointF touchDownPoint = new PointF();
    private PointF touchCurrentPoint = new PointF();

    /**
     * Margin in pixels that keepInView() keeps between the widget's box and the far edges of the
     * image.
     */
    private int exposeRange = 0;
    private int lineWidth= 0;

    private WidgetChangeListener widgetListener = null;

    public XOverlayEditView(Context context) {
        this(context, null);
    }

    public XOverlayEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XOverlayEditView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        uiState = 0;
        initResources();
    }

    private void initResources()
    {
        // Setup drawing tools.
        dashEffect = new DashPathEffect(new float[]{16, 4}, 1);

        // Allocate space for 4 corner points
        corners[0] = new PointF();
        corners[1] = new PointF();
        corners[2] = new PointF();
        corners[3] = new PointF();

        //load icons.
        Resources res = context.getResources();
        removeIcon = new IconDrawer(res, R.drawable.ic_texteffect_remove);
        scaleIcon = new IconDrawer(res, R.drawable.ic_texteffect_scale);
        rotateIcon = new IconDrawer(res, R.drawable.ic_texteffect_rotate);
        exposeRange = (int) res.getDimension(R.dimen.texteffect_expose_range);
        lineWidth = (int) res.getDimension(R.dimen.imgedit_line_width);
    }

    /**
     * Must succeed before any other call does work; on a null bitmap it returns false and uiState
     * stays 0, so drawing and touches are ignored.
     */
    public boolean setup(XTextInput input, int viewW, int viewH, Bitmap bmp)
    {
        uiState = 0;

        textInput = input;
        // Registers this view so onTextConfirmed() receives the edited text; release() clears it
        // again.
        textInput.setCallback(this);

        viewWidth = viewW;
        viewHeight = viewH;
        Log.i(BSP_TAG, "mViewWidth: "+viewWidth+" mViewHeight: "+viewHeight);

        inputBitmap = bmp;
        gestureListener = new OverGestureListener();
        gestureDetector = new GestureHandler(context, gestureListener);

        if (inputBitmap == null) {
            Log.e(BSP_TAG, "<initialize> [ERROR] mInputApplyBmp is null");
            return false;
        }

        // Calculate the Rect for display the bitmap.
        float fWScale = (float) viewWidth / (float) inputBitmap.getWidth();
        float fHScale = (float) viewHeight / (float) inputBitmap.getHeight();
        Log.i(BSP_TAG, "inBmp width: "+inputBitmap.getWidth()+" inBmp Height: "+inputBitmap.getHeight());
        // Takes the smaller fit ratio so the whole image fits; e.g. a 4000x3000 bitmap in a
        // 1080x1920 view gives 0.27 and 0.64, so 0.27.
        bgScale = fWScale < fHScale ? fWScale : fHScale;

        // Caps at 1.0 so an image smaller than the view is never enlarged.
        bgScale = bgScale > 1.0f ? 1.0f : bgScale;
        int imgW = (int) (inputBitmap.getWidth() * bgScale);
        int imgH = (int) (inputBitmap.getHeight() * bgScale);

        // Centres the image; with the example above imgW=1080 and imgH=810, giving left 0 and top
        // (1920-810)/2 = 555.
        bgRect.left = (viewWidth - imgW)/2;
        bgRect.right = bgRect.left + imgW;
        bgRect.top = (viewHeight - imgH)/2;
        bgRect.bottom = bgRect.top + imgH;

        // Clamping only matters through rounding, since the scale already keeps the image within
        // the view.
        if (bgRect.left < 0) {
            bgRect.left = 0;
        }
        if (bgRect.right > viewWidth) {
            bgRect.right = viewWidth;
        }
        if (bgRect.top < 0) {
            bgRect.top = 0;
        }
        if (bgRect.bottom > viewHeight) {
            bgRect.bottom = viewHeight;
        }
        Log.i(BSP_TAG, "mRtBgImg.left = "+bgRect.left+" mRtBgImg.right = "+bgRect.right);

        // Setup default values.
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xFFF6AC1F);
        outlinePaint.setStrokeWidth(lineWidth);
        outlinePaint.setPathEffect(dashEffect);

        focusedWgt = null;
        // Access-ordered map; selection removes and re-puts a widget so it moves to the end, which
        // is drawn last and searched first.
        widgets = new LinkedHashMap<UUID, BaseWidget>(64, 0.75f, true);
        uiState = 1;

        return true;
    }

    public void release()
    {
        // A second call, or a call before a successful setup, does nothing.
        if (0 == uiState)
            return;

        // The bitmap is recycled here, so the caller must not use the one passed to setup()
        // afterwards.
        inputBitmap.recycle();
        inputBitmap = null;

        if (focusedWgt != null) {
            focusedWgt = null;
        }

        if (textInput != null) {
            textInput.hide();
            textInput.setCallback(null);
            textInput = null;
        }

        if (gestureListener != null) {
            gestureListener = null;
        }

        if (gestureDetector != null) {
            gestureDetector = null;
        }

        if (widgets != null) {
            // Each widget releases its own resources before the map is dropped.
            for (BaseWidget item : widgets.values()) {
                item.release();
            }
            widgets.clear();
            widgets = null;
        }
        uiState = 0;
    }

    public int getUIState()
    {
        return uiState;
    }

    public boolean hideTextInput()
    {
        // Only closes the input while it is shown; the widget stays focused in state 2.
        if (4 == uiState) {
            textInput.hide();
            uiState = 2;
            this.invalidate();
            return true;
        } else {
            return false;
        }
    }

    public void setOnXOverlayWgtChangedListener(WidgetChangeListener listener) {
        if (widgetListener != listener) {
            widgetListener = listener;
        }
    }

    public int getWgtCount()
    {
        return widgets.size();
    }

    public boolean addTextWidget()
    {
        if (widgets != null) {
            // At most 20 widgets; beyond that a toast is shown and nothing changes.
            if (widgets.size() >= 20) {
                Toast.makeText(context, this.getResources().getString(R.string.texteffect_append_limit), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                TextWidget textItem = new TextWidget();
                // The widget is placed relative to the image area, not the whole view.
                textItem.init(this.getContext(), bgRect);
                textItem.update();
                textItem.applyDefaults();
                widgets.put(textItem.getId(), textItem);
                // The new widget becomes focused; the listener hears onFocusChanged before
                // onWidgetAdded.
                focusedWgt = textItem;
                if (widgetListener != null)
                    widgetListener.onFocusChanged(focusedWgt);
                uiState = 2;
                // Refreshes corners so the outline and handles match the new widget on the next
                // draw.
                updateBounds();
                XOverlayEditView.this.invalidate();

                if (widgetListener != null)
                    widgetListener.onWidgetAdded(textItem);
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean addIconWidget(int wgtId)
    {
        if (widgets != null) {
            if (widgets.size() >= 20) {
                Toast.makeText(context, this.getResources().getString(R.string.texteffect_append_limit), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                IconWidget iconWgt = new IconWidget();
                iconWgt.init(context, bgRect);
                // The given id is stored in the icon widget before update() so its size reflects
                // the chosen icon.
                iconWgt.setIconId(wgtId);
                iconWgt.update();
                iconWgt.applyDefaults();
                widgets.put(iconWgt.getId(), iconWgt);
                focusedWgt = iconWgt;
                if (widgetListener != null)
                    widgetListener.onFocusChanged(focusedWgt);
                uiState = 2;
                updateBounds();
                XOverlayEditView.this.invalidate();

                if (widgetListener != null)
                    widgetListener.onWidgetAdded(iconWgt);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false when nothing is focused; otherwise the listener gets onFocusChanged(null) and
     * then onWidgetRemoved().
     */
    public boolean removeFocusedWidget()
    {
        if (focusedWgt == null) {
            return false;
        } else {
            widgets.remove(focusedWgt.getId());
            focusedWgt.release();
            focusedWgt = null;
            if (widgetListener != null)
                widgetListener.onFocusChanged(focusedWgt);
            uiState = 1;
            XOverlayEditView.this.invalidate();

            if (widgetListener != null)
                widgetListener.onWidgetRemoved();
            return true;
        }
    }

    public BaseWidget getFocusedWgt()
    {
        return focusedWgt;
    }

    /**
     * Returns null if setup has not succeeded, no widget exists or allocation fails; the result
     * has the source bitmap's size.
     */
    public Bitmap renderToBitmap()
    {
        Bitmap outputBmp = null;

        // Converts view sizes to bitmap pixels; with bgScale 0.27 each screen pixel becomes about
        // 3.7 bitmap pixels.
        float fRate = 1 / bgScale;
        Canvas blCanvas = null;
        long startMs = System.currentTimeMillis();

        if ((widgets == null) || (inputBitmap == null))
            return null;

        if (widgets.size() <= 0) {
            Log.e(BSP_TAG, "<applyToBmp> no any widget effect");
            return null;
        }

        int outWidth = inputBitmap.getWidth();
        int outHeight = inputBitmap.getHeight();
        Log.i(BSP_TAG, "outWidth : "+outWidth+" outHeight : "+outHeight);

        // createBitmap throws rather than returning null when memory runs out, so that path is
        // rarely reached.
        outputBmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (outputBmp == null) {
            Log.e(BSP_TAG, "<applyToBmp> no memory for render bitmap");
            return null;
        }
        blCanvas = new Canvas(outputBmp);
        blCanvas.drawColor(Color.BLACK);
        Matrix matrix = new Matrix();
        // An identity matrix draws the source at full size at the origin, covering the black fill.
        blCanvas.drawBitmap(inputBitmap, matrix, null);
        // Draws in the same order as the screen so overlaps look the same; each widget is copied
        // and scaled with initFrom(), so the on-screen widgets are never changed.
        for (BaseWidget item : widgets.values()) {
            if (item instanceof TextWidget) {
                TextWidget textItem = new TextWidget();
                // A widget whose copy fails to initialise is skipped and the rest are still drawn.
                if (!textItem.initFrom(item, fRate, outWidth, outHeight)) {
                    Log.e(BSP_TAG, "<applyToBmp> fail to initialize new text widget");
                    continue;
                } else {
                    textItem.update();
                    textItem.draw(blCanvas);
                    // The temporary copy is released right after drawing.
                    textItem.release();
                }
            } else if (item instanceof IconWidget) {
                IconWidget iconItem = new IconWidget();
                if (!iconItem.initFrom(item, fRate, outWidth, outHeight)) {
                    Log.e(BSP_TAG, "<applyToBmp> fail to initialize new icon widget");
                    continue;
                } else {
                    iconItem.update();
                    iconItem.draw(blCanvas);
                    iconItem.release();
                }
            } else {
                BaseWidget newItem = new BaseWidget();
                if (!newItem.initFrom(item, fRate, outWidth, outHeight)) {
                    Log.e(BSP_TAG, "<applyToBmp> fail to initialize new widget");
                    continue;
                } else {
                    newItem.update();
                    newItem.draw(blCanvas);
                    newItem.release();
                }
            }
        }
        Log.i(BSP_TAG, "<applyToBmp> finished, costTime=" + (System.currentTimeMillis() - startMs));
        return outputBmp;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Nothing is drawn until setup() has run.
        if (0 == uiState)
            return;

        long startMs = System.currentTimeMillis();
        canvas.drawColor(Color.BLACK);
        long beforeBgMs = System.currentTimeMillis();
        drawBackground(canvas);
        long beforeContentMs = System.currentTimeMillis();
        if (widgets != null) {
            // The focused widget is pulled back toward the image before drawing, so a drag that
            // went too far is corrected on the next frame.
            keepInView();
            for (BaseWidget item : widgets.values()) {
                item.draw(canvas);
            }
        }

        long beforeFocusMs = System.currentTimeMillis();
        drawFocusOutline(canvas);
        long endMs = System.currentTimeMillis();
        Log.e(BSP_TAG, String.format("<onDraw> finished, clear=%dms, bg=%dms, wgts=%dms, outline=%dms",
                beforeBgMs - startMs, beforeContentMs - beforeBgMs, beforeFocusMs - beforeContentMs, endMs - beforeFocusMs));
    }

    /**
     * Always returns true so the view keeps getting the rest of each gesture, even when uiState is
     * 0.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (0 == uiState)
            return true;

        if (gestureDetector != null) {
            gestureDetector.setEnabled(true);
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private class OverGestureListener implements GestureHandler.Listener {
        /**
         * Only logged; no callback changes it.
         */
        private float currentZoom = 1.0f;

        @Override
        public boolean onSingleTapConfirmed(float x, float y) {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onSingleTapConfirmed> x=%.4f, y=%.4f", x, y));
            return true;
        }

        @Override
        public boolean onDoubleTap(float x, float y) {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onDoubleTap> x=%.4f, y=%.4f", x, y));
            // A double tap on any widget brings it to the front and focuses it; only a text widget
            // goes to state 3 so the following onUp opens the editor.
            if ((1 == uiState) || (2 == uiState) || (5 == uiState) || (3 == uiState)){
                BaseWidget dstItem = null;
                // Refreshes the focus geometry before hit testing.
                updateBounds();
                dstItem = findWidgetAt(x, y);
                if (dstItem != null) {
                    if (dstItem != focusedWgt) {
                        widgets.remove(dstItem.getId());
                        widgets.put(dstItem.getId(), dstItem);
                        focusedWgt = dstItem;
                        if (widgetListener != null)
                            widgetListener.onFocusChanged(focusedWgt);
                    }
                    if (focusedWgt instanceof TextWidget) {
                        uiState = 3;
                    } else {
                        return true;
                    }
                }
            }else {
                return true;
            }
            return true;
        }

        /**
         * The first two arguments, negated, move the widget; the last two are totals since the
         * press and are added to touchDownPoint for handle drags.
         */
        @Override
        public boolean onScroll(float eventX, float eventY, float distX, float distY) {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onScroll> dx=%.4f, dy=%.4f, totalX=%.4f, totalY=%.4f", eventX, eventY, distX, distY));
            // In states 1 and 2 a scroll does nothing, so a widget must first be pressed to be
            // dragged.
            if ((1 == uiState) || (2 == uiState)) {
                return true;
            } else if ((5 == uiState) || (3 == uiState)) {
                // Values are truncated to whole pixels, so steps smaller than one pixel are
                // dropped.
                int dx = -(int)eventX;
                int dy = -(int)eventY;
                focusedWgt.offset(dx, dy);
                keepInView();
                // Moving from state 3 to 5 means onUp ends the drag instead of opening the text
                // editor.
                uiState = 5;
                XOverlayEditView.this.invalidate();
            } else if (7 == uiState) {
                touchCurrentPoint.x = touchDownPoint.x + distX;
                touchCurrentPoint.y = touchDownPoint.y + distY;
                float fScale = GeometryUtils.scaleRatio(originPoint, touchDownPoint, touchCurrentPoint);
                // Multiplies the scale held at touch-down, so the drag does not build up; e.g.
                // startScale 1.2 and a ratio of 1.5 give 1.8.
                float fValue = startScale * fScale;
                focusedWgt.setScale(fValue);
                XOverlayEditView.this.invalidate();
            } else if (8 == uiState) {
                touchCurrentPoint.x = touchDownPoint.x + distX;
                touchCurrentPoint.y = touchDownPoint.y + distY;
                int orientation = GeometryUtils.angleBetween(originPoint, touchDownPoint, touchCurrentPoint);
                // Adds 360 before the modulo so a negative sum wraps; e.g. startAngle 30 and a
                // change of -50 give 340.
                orientation = (startAngle + orientation + 360) % 360;
                focusedWgt.setAngle(orientation);
                XOverlayEditView.this.invalidate();
            }
            return true;
        }

        @Override
        public boolean onFlingPixels(float pixelX, float pixelY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onScroll> velocityX=%.4f, velocityY=%.4f", velocityX, velocityY));
            return true;
        }

        @Override
        public boolean onScaleBegin(float focusX, float focusY) {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onScaleBegin> focusX=%.4f, focusY=%.4f, currZoom=%.4f", focusX, focusY, currentZoom));
            return true;
        }

        @Override
        public boolean onScale(float focusX, float focusY, float scale) {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onScale> focusX=%.4f, focusY=%.4f, scale=%.4f", focusX, focusY, scale));
            return true;
        }

        @Override
        public void onScaleEnd() {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onScaleEnd>"));
        }

        /**
         * Chooses the next state from where the finger lands; onUp completes deletes, drags and
         * text edits.
         */
        @Override
        public void onDown(float x, float y) {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onDown> x=%.4f, y=%.4f", x, y));
            // With nothing focused, a press on a widget selects it and brings it to the front; a
            // press on empty space is ignored.
            if (1 == uiState) {
                BaseWidget newItem = null;
                updateBounds();
                newItem = findWidgetAt(x, y);
                if (newItem != null) {
                    widgets.remove(newItem.getId());
                    widgets.put(newItem.getId(), newItem);
                    focusedWgt = newItem;
                    if (widgetListener != null)
                        widgetListener.onFocusChanged(focusedWgt);
                    uiState = 2;
                    XOverlayEditView.this.invalidate();
                    textInput.hide();
                } else {
                    return;
                }
            } else if (2 == uiState) {
                updateBounds();
                // Handles are tested before the widgets, so a handle lying over another widget
                // still wins.
                int handle = hitTestHandle(x, y);
                BaseWidget itemEx = findWidgetAt(x, y);
                // Remove handle: the widget is deleted only in onUp, so the press alone changes
                // nothing on screen.
                if (1 == handle) {
                    uiState = 6;
                    textInput.hide();
                } else if (2 == handle) {
                    startScale = focusedWgt.getScale();
                    startAngle = focusedWgt.getAngle();
                    originPoint.x = focusedWgt.getCenterX();
                    originPoint.y = focusedWgt.getCenterY();
                    touchDownPoint.x = x;
                    touchDownPoint.y = y;
                    uiState = 7;
                    XOverlayEditView.this.invalidate();
                    textInput.hide();
                } else if (3 == handle) {
                    startScale = focusedWgt.getScale();
                    startAngle = focusedWgt.getAngle();
                    originPoint.x = focusedWgt.getCenterX();
                    originPoint.y = focusedWgt.getCenterY();
                    touchDownPoint.x = x;
                    touchDownPoint.y = y;
                    uiState = 8;
                    XOverlayEditView.this.invalidate();
                    textInput.hide();
                } else if (itemEx != null) {
                    if (itemEx != focusedWgt) {
                        widgets.remove(itemEx.getId());
                        widgets.put(itemEx.getId(), itemEx);
                        focusedWgt = itemEx;
                        if (widgetListener != null)
                            widgetListener.onFocusChanged(focusedWgt);
                        uiState = 2;
                        XOverlayEditView.this.invalidate();
                        textInput.hide();
                    } else {
                        uiState = 3;
                        textInput.hide();
                    }
                } else {
                    // A press on empty space drops focus.
                    focusedWgt = null;
                    if (widgetListener != null)
                        widgetListener.onFocusChanged(focusedWgt);
                    uiState = 1;
                    XOverlayEditView.this.invalidate();
                    textInput.hide();
                }
            } else if (4 == uiState) {
                updateBounds();
                BaseWidget itemEx = findWidgetAt(x, y);
                if (itemEx != null) {
                    if (itemEx != focusedWgt) {
                        focusedWgt = null;
                        if (widgetListener != null)
                            widgetListener.onFocusChanged(focusedWgt);
                        uiState = 1;
                        textInput.hide();
                    }
                } else {
                    focusedWgt = null;
                    if (widgetListener != null)
                        widgetListener.onFocusChanged(focusedWgt);
                    uiState = 1;
                    textInput.hide();
                }
                XOverlayEditView.this.invalidate();
            }
        }

        @Override
        public void onUp() {
            Log.i(BSP_TAG, String.format("<OverGestureListener.onUp> "));
            // State 3 turns into an edit only if no scroll came between press and release, since
            // onScroll changes 3 into 5.
            if ((1 == uiState) || (2 == uiState)) {
                return;
            } else if (5 == uiState) {
                uiState = 2;
            } else if (6 == uiState) {
                removeFocusedWidget();
                uiState = 1;
            } else if (7 == uiState) {
                uiState = 2;
            } else if (8 == uiState) {
                uiState = 2;
            } else if (3 == uiState) {
                if (focusedWgt instanceof TextWidget) {
                    editFocusedText();
                } else {
                    uiState = 2;
                }
                XOverlayEditView.this.invalidate();
            }
        }
    }

    /**
     * Draws the bitmap scaled by bgScale and placed at the top-left of bgRect, so it fills that
     * rectangle.
     */
    void drawBackground(Canvas canvas)
    {
        bgMatrix.reset();
        // Scale first, then translate, so the offset is in screen pixels and not scaled.
        bgMatrix.preScale(bgScale, bgScale);
        bgMatrix.postTranslate(bgRect.left, bgRect.top);
        canvas.drawBitmap(inputBitmap, bgMatrix, null);
    }

    void drawFocusOutline(Canvas canvas)
    {
        // In state 1 no outline is drawn even if a focused widget is still set.
        if ((focusedWgt == null) || (1 == uiState)) {
            return;
        } else {
            updateBounds();
        }

        // Joins the four rotated corners in order and back to the first, giving the dashed closed
        // outline.
        outlinePath.reset();
        outlinePath.moveTo(corners[0].x, corners[0].y);
        outlinePath.lineTo(corners[1].x, corners[1].y);
        outlinePath.lineTo(corners[2].x, corners[2].y);
        outlinePath.lineTo(corners[3].x, corners[3].y);
        outlinePath.lineTo(corners[0].x, corners[0].y);
        canvas.drawPath(outlinePath, outlinePaint);

        // Icon positions match hitTestHandle(): remove at corner 0, rotate at corner 1, scale at
        // corner 2.
        removeIcon.draw(canvas, (int) corners[0].x, (int) corners[0].y);
        rotateIcon.draw(canvas, (int) corners[1].x, (int) corners[1].y);
        scaleIcon.draw(canvas, (int) corners[2].x, (int) corners[2].y);
    }

    /**
     * Fills corners with the focused widget's box, enlarged and rotated, and contentBounds with
     * the axis-aligned box around those corners; does nothing when no widget is focused.
     */
    private void updateBounds()
    {
        if (focusedWgt == null)
            return;

        // Centre and size come from the widget, so the box follows any move, scale or rotation
        // already applied.
        int cx = focusedWgt.getCenterX();
        int cy = focusedWgt.getCenterY();
        int sw = focusedWgt.getWidth();
        int sh = focusedWgt.getHeight();

        int angle = focusedWgt.getAngle();

        // Calculate the widget rectangle
        focusRect.left = cx - (sw/2);
        focusRect.right = focusRect.left + sw;
        focusRect.top = cy - (sh/2);
        focusRect.bottom = focusRect.top + sh;

        // make the displayed rectangle bigger by a fixed margin
        int margin = 16;
        // E.g. a widget centred at 200,100 and sized 100x40 gives left 134, right 266, top 64,
        // bottom 136 after the 16-pixel margin.
        float margf = (float)margin;
        focusRect.left -= margf;
        focusRect.right += margf;
        focusRect.top -= margf;
        focusRect.bottom += margf;

        // rotate the corners around the widget center
        PointF pivot = new PointF(cx, cy);
        // Corner order before rotation is top-left, top-right, bottom-right, bottom-left, each
        // turned by the widget angle around its centre.
        PointF outpt = new PointF();
        outpt.x = focusRect.left; outpt.y = focusRect.top;
        GeometryUtils.rotatePoint(outpt, pivot, corners[0], angle);
        outpt.x = focusRect.right; outpt.y = focusRect.top;
        GeometryUtils.rotatePoint(outpt, pivot, corners[1], angle);
        outpt.x = focusRect.right; outpt.y = focusRect.bottom;
        GeometryUtils.rotatePoint(outpt, pivot, corners[2], angle);
        outpt.x = focusRect.left; outpt.y = focusRect.bottom;
        GeometryUtils.rotatePoint(outpt, pivot, corners[3], angle);

        // Starts with limits four times the view size, so every real corner replaces them in the
        // loop below.
        contentBounds.left = viewWidth*4; contentBounds.right = -viewWidth*4;
        contentBounds.top = viewHeight*4; contentBounds.bottom = -viewHeight*4;
        // Takes the min and max over all four corners, giving the box that holds the rotated
        // outline.
        for(int i=0; i<4; i++){
            if (corners[i].x < contentBounds.left)
                contentBounds.left = corners[i].x;
            if (corners[i].x > contentBounds.right)
                contentBounds.right = corners[i].x;
            if (corners[i].y < contentBounds.top)
                contentBounds.top = corners[i].y;
            if (corners[i].y > contentBounds.bottom)
                contentBounds.bottom = corners[i].y;
        }
    }

    // Returns 1 for the remove handle, 2 for the scale handle, 3 for the rotate handle, 0 for none.
    private int hitTestHandle(float x, float y)
    {
        // Without a focused widget the corners are stale, so no handle is reported.
        if (focusedWgt == null)
        {
            return 0;
        }

        // Each handle is hit within a 100x100 square centred on its corner; Rect.contains includes
        // the left and top edges and excludes the right and bottom ones.
        Rect rect = new Rect();

        // Rotate is tested first, then scale, then remove, so where squares overlap on a small
        // widget the earlier one wins.
        rect.left = (int) corners[1].x - 50;
        rect.right = rect.left + 100;
        rect.top = (int) corners[1].y - 50;
        rect.bottom = rect.top + 100;
        if (rect.contains((int) x, (int) y)) {
            return 3;
        }

        rect.left = (int) corners[2].x - 50;
        rect.right = rect.left + 100;
        rect.top = (int) corners[2].y - 50;
        rect.bottom = rect.top + 100;
        if (rect.contains((int) x, (int) y)) {
            return 2;
        }

        rect.left = (int) corners[0].x - 50;
        rect.right = rect.left + 100;
        rect.top = (int) corners[0].y - 50;
        rect.bottom = rect.top + 100;
        if (rect.contains((int) x, (int) y)) {
            return 1;
        }

        return 0;
    }

    // Searches from the topmost widget down, testing the point in each widget's unrotated frame.
    private BaseWidget findWidgetAt(float x, float y)
    {
        BaseWidget itemEx = null;

        PointF wgtPivot = new PointF();
        PointF dstPointf = new PointF();
        PointF srcPointf = new PointF(x, y);

        Rect rect = new Rect();
        int angle = 0;
        int sw = 0;
        int sh = 0;
        int cx = 0;
        int cy = 0;

        // Entries are copied to a list because the map has no reverse iterator; the copy starts at
        // the end, the topmost widget.
        List<Map.Entry<UUID, BaseWidget>> contentList = new ArrayList<Map.Entry<UUID, BaseWidget>>(widgets.entrySet());
        // The first widget found is returned, so a press on overlapping widgets picks the one
        // drawn last.
        for (ListIterator<Map.Entry<UUID, BaseWidget>> iterator = contentList.listIterator(widgets.size());
             iterator.hasPrevious(); ) {
            itemEx = iterator.previous().getValue();
            cx = itemEx.getCenterX();
            cy = itemEx.getCenterY();
            sw = itemEx.getWidth();
            sh = itemEx.getHeight();
            rect.left = cx - (sw/2); rect.right = rect.left + sw;
            rect.top = cy - (sh/2); rect.bottom = rect.top + sh;
            angle = itemEx.getAngle();
            wgtPivot.x = itemEx.getCenterX();
            wgtPivot.y = itemEx.getCenterY();
            // Turning the touch point by 360 minus the widget angle around its centre undoes the
            // widget's rotation, so a plain rectangle test is enough.
            GeometryUtils.rotatePoint(srcPointf, wgtPivot, dstPointf, 360 - angle);
            // The box here has no margin, unlike the outline from updateBounds(), so presses on
            // the margin do not hit the widget.
            if (rect.contains((int) dstPointf.x, (int) dstPointf.y))
                return itemEx;
        }
        return null;
    }

    /**
     * Accepts the edited text only if it holds a non-space character and no invalid code unit;
     * otherwise a toast is shown and the old text stays.
     */
    @Override
    public void onTextConfirmed(String str)
    {
        // Hide the text input.
        textInput.hide();

        //text check for no useful text or emoji text.
        if (str.trim().isEmpty()) { // start and end with no text.
            Toast.makeText(this.getContext(), this.getResources().getString(R.string.texteffect_empty_unable), Toast.LENGTH_SHORT).show();
            uiState = 2;
        } else if (containsInvalidChar(str)) {
            Toast.makeText(this.getContext(), this.getResources().getString(R.string.texteffect_emoji_unable), Toast.LENGTH_SHORT).show();
            uiState = 2;
        } else {
            if (focusedWgt != null) {
                // The cast relies on the editor being opened only for a TextWidget by
                // editFocusedText().
                TextWidget textItem = (TextWidget) focusedWgt;
                textItem.setText(str);
                // update() follows setText() so the widget's size matches the new text before the
                // outline is drawn.
                textItem.update();
            }
            uiState = 2;
            XOverlayEditView.this.invalidate();
        }
    }

    /**
     * Only a focused text widget opens the input; for anything else, or with nothing focused,
     * uiState is left as it was.
     */
    public void editFocusedText()
    {
        if (focusedWgt == null)
            return;

        if (focusedWgt instanceof TextWidget) {
            TextWidget textItem = (TextWidget) focusedWgt;
            String previewText = textItem.getText();
            // The current text is passed in so the input starts with it.
            textInput.show(30, previewText);
            textInput.bringToFront();
            uiState = 4; // means text input visible
        }
    }

    // Moves the focused widget back so that at least exposeRange of it stays over the image.
    public void keepInView()
    {
        // Needs a focused widget; other widgets are never moved by this method.
        if (focusedWgt == null)
            return;

        // Refreshes contentBounds so the tests below use the widget's current rotated box.
        updateBounds();

        float newCenterX = focusedWgt.getCenterX();
        float newCenterY = focusedWgt.getCenterY();

        // When the box lies wholly left of the image plus exposeRange, the centre is set so its
        // right edge sits at that limit; e.g. left 0, exposeRange 40 and width 200 give a centre x
        // of -60.
        if ((contentBounds.right <= bgRect.left + exposeRange)) {
            newCenterX = bgRect.left + exposeRange - contentBounds.width() / 2.0f;
        }
        // The right, top and bottom checks mirror the left one; the vertical ones use the box
        // height.
        if ((contentBounds.left >= bgRect.right - exposeRange)) {
            newCenterX = bgRect.right - exposeRange + contentBounds.width() / 2.0f;
        }
        if (contentBounds.bottom <= bgRect.top + exposeRange) {
            newCenterY = bgRect.top + exposeRange - contentBounds.height() / 2.0f;
        }
        if (contentBounds.top >= bgRect.bottom - exposeRange) {
            newCenterY = bgRect.bottom - exposeRange + contentBounds.height() / 2.0f;
        }
        // Only the centre is set; contentBounds stays stale until the next updateBounds().
        focusedWgt.setCenterPoint((int) newCenterX, (int) newCenterY);
    }

    //判断是否为非法字符
    private boolean isInvalidChar(char c)
    {
        // Flags control characters below 0x20 other than NUL, tab, newline and carriage return,
        // the surrogates 0xD800 to 0xDFFF, and 0xFFFE and 0xFFFF; a Java char never exceeds
        // 0xFFFF.
        return (c != 0) && (c != '\t') && (c != '\n') && (c != '\r')
                && ((c < 0x20) || (c > 0xD7FF))
                && ((c < 0xE000) || (c > 0xFFFD))
                && ((c < 0x10000) || (c > 0x10FFFF));
    }

    /**
     * Checks each UTF-16 code unit on its own, so each half of a surrogate pair counts as invalid.
     */
    private boolean containsInvalidChar(String str)
    {
        for (int i = 0, length = str.length(); i < length; i++) {
            if (isInvalidChar(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Told of changes made through this view; on add or remove onFocusChanged is called before
     * onWidgetAdded or onWidgetRemoved, and its argument is null when focus is dropped.
     */
    public interface WidgetChangeListener
    {
        public void onWidgetRemoved();
        public void onWidgetAdded(BaseWidget widget);
        public void onFocusChanged(BaseWidget widget);
    }
}
