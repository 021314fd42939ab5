/*
 * Custom view for editing a collage. A template's panes each hold a Widget image, with the
 * template's cover drawn over them. All drawing goes to an off-screen bitmap at cover size, which
 * is then drawn scaled to fit the view. setup must run first: it builds the tools and starts
 * loading the Uris in the background. loadTemplate pairs pane i with widget i and sizes the
 * layout. Touches pass through TouchGestureDetector and GestureDetector, which share the mode,
 * touched-pane and focus-pane fields to move, scale, rotate or swap pane images.
 */
package com.renleria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class XJigsawEditView extends View {

  /**
   * Callbacks to the host: onPaneSelected comes from the tool bar's change button while a pane is
   * focused, and the other two bracket the background image load.
   */
  public interface EditViewListener {

    public void onPaneSelected(Pane pane);
    public void onLoadStart();
    public void onLoadFinished();
  }

  private static final String TAG = "Gallery20/XJigsawEditView";

  // Interaction modes
  private static final int MODE_NONE = 1;
  private static final int MODE_EDIT = 2;
  private static final int MODE_DRAG = 3;
  private static final int MODE_PANE_DRAG = 5;
  private static final int MODE_SCALE_ROTATE = 6;
  private static final int MODE_PANE_MODE = 7;

  private EditViewListener listener;
  private CoverImage cover;
  private List<Pane> panes;
  private List<Widget> widgets;
  private XJigsawToolExt toolExt;

  /**
   * touchedPane and touchedWidget follow the current press. focusPane is the tapped pane that gets
   * the frame and tool bar, and during a swap gesture it is the pane under the finger.
   */
  private Widget touchedWidget;
  private Pane touchedPane;
  private Pane focusPane;

  private int viewWidth;
  private int viewHeight;
  /**
   * scale maps cover pixels to view pixels, and touch coordinates are divided by it to get cover
   * coordinates.
   */
  private float scale;

  /**
   * Two-finger baselines. startDistance and startScale stay fixed for the gesture, while
   * startAngle and startRotation are moved forward on each scroll.
   */
  private float startDistance;
  private int startAngle;
  private float startScale;
  private int startRotation;

  private TouchGestureDetector touchHandler;
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleDetector;

  /**
   * NONE until a template is loaded, EDIT when idle, DRAG after pressing a pane, PANE_DRAG once
   * its image moves, PANE_MODE once the finger leaves that pane, and SCALE_ROTATE for two fingers.
   */
  private int mode = MODE_NONE;
  private PointF downPoint = new PointF();
  private PointF movePoint = new PointF();

  private float focusLineWidth;
  private Paint focusPaint;
  private Path focusPath;

  private Matrix matrix;

  /**
   * Bitmap at the cover's own size; panes, cover and focus frame are drawn here, then drawn
   * through matrix onto the view.
   */
  private Bitmap canvasBitmap;
  private Canvas canvas;
  public XJigsawEditView(Context context) {
    this(context, null);
  }

  public XJigsawEditView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Must run before loadTemplate, because it creates the matrix, paints and detectors that
   * loadTemplate, onDraw and onTouchEvent use. widgets starts empty here and is filled by the task
   * in Uri order.
   */
  public void setup(int width, int height, List<Uri> uris, EditViewListener listener,
      XJigsawToolExt ext) {

    viewWidth = width;
    viewHeight = height;
    this.listener = listener;
    this.toolExt = ext;
    toolExt.setCanvasSize(viewWidth, viewHeight);
    toolExt.setOnFunctionListener(new XJigsawToolExt.ToolExtListener() {
      @Override
      public void onChange() {
        if (focusPane != null) {
          if (mode == MODE_EDIT && XJigsawEditView.this.listener != null) {
            XJigsawEditView.this.listener.onPaneSelected(focusPane);
          }
        }
      }

      @Override
      public void onRotate() {
        if (focusPane != null) {
          if (mode == MODE_EDIT) {
            Widget widget = focusPane.getWidget();
            // Rotation steps by 90 degrees and wraps, so 270 becomes 0.
            widget.setRotation((widget.getRotation() + 90) % 360);
            invalidate();
          }
        }
      }

      @Override
      public void onEnlarge() {
        if (focusPane != null) {
          if (mode == MODE_EDIT) {
            Widget widget = focusPane.getWidget();
            // Each tap multiplies the scale, so enlarge then shrink gives 1.1 × 0.9 = 0.99, not
            // the starting scale.
            widget.setScale(widget.getScale() * 1.1f);
            invalidate();
          }
        }
      }

      @Override
      public void onShrink() {
        if (focusPane != null) {
          if (mode == MODE_EDIT) {
            Widget widget = focusPane.getWidget();
            widget.setScale(widget.getScale() * 0.9f);
            invalidate();
          }
        }
      }
    });

    matrix = new Matrix();

    focusLineWidth = getResources().getDimension(R.dimen.jigsaw_focusing_line);
    focusPaint = new Paint();
    focusPaint.setStyle(Paint.Style.STROKE);
    focusPaint.setColor(0xFFF6AC1F);
    focusPaint.setStrokeWidth(focusLineWidth);
    focusPath = new Path();
    touchHandler = new TouchGestureDetector(new TouchHandler());
    scaleDetector = new ScaleGestureDetector(getContext(), new ScaleHandler());
    gestureDetector = new GestureDetector(getContext(), new GestureHandler());
    widgets = new ArrayList<>();
    new LoadImagesTask(this).execute(new List[]{uris});
  }

  public void release() {
    // clearState calls toolExt.hide, so it must come before toolExt is cleared. The lock matches
    // createWidgets, so a load still running sees null and stops adding.
    clearState();
    toolExt = null;
    synchronized (this) {
      if (widgets != null) {
        for (Widget widget : widgets) {
          widget.release();
        }
        widgets.clear();
        widgets = null;
      }
    }
    if (canvas != null) {
      canvas = null;
    }
    if (canvasBitmap != null) {
      canvasBitmap.recycle();
      canvasBitmap = null;
    }
  }

  /**
   * Widgets must already be loaded, since relinkWidgets gives pane i the widget at index i. A
   * template without a cover leaves mode NONE, so nothing is drawn or handled.
   */
  public void loadTemplate(Template info) {
    mode = MODE_NONE;
    panes = info.getPanes();
    cover = info.getCover();
    if(cover == null) {
      Log.d(TAG, " <loadTemplate> mCover is null ");
      return;
    }
    relinkWidgets();
    int coverWidth = cover.getWidth();
    int coverHeight = cover.getHeight();
    canvasBitmap = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(canvasBitmap);

    matrix.reset();
    // compute scale
    float hRatio = (float)viewHeight / coverHeight;
    float wRatio = (float)viewWidth / coverWidth;
    ViewGroup.LayoutParams params = getLayoutParams();
    if (hRatio < wRatio) {
      scale = hRatio;
    } else {
      scale = wRatio;
    }
    matrix.postScale(scale, scale);
    params.width = (int)(coverWidth * scale);
    params.height = (int)(coverHeight * scale);
    setLayoutParams(params);
    // Mode turns to EDIT only after the bitmap, canvas and matrix exist, which onDraw and
    // onTouchEvent rely on.
    mode = MODE_EDIT;
    invalidate();
  }

  /**
   * Drops template state but keeps widgets, so another template can relink them; toolExt must be
   * set.
   */
  public void clearState() {
    mode = MODE_NONE;
    touchedPane = null;
    touchedWidget = null;
    focusPane = null;
    toolExt.hide();
    if (panes != null) {
      panes = null;
    }
    if (cover != null) {
      cover = null;
    }
    if (canvas != null) {
      canvas = null;
    }
    if (canvasBitmap != null) {
      canvasBitmap.recycle();
      canvasBitmap = null;
    }
  }

  public void setListener(EditViewListener listener) {
    this.listener = listener;
  }

  public void setPaneImage(Pane pane, Uri uri) {
    // Only the focused pane takes a new image; a null pane or any other pane is ignored.
    if (focusPane == pane && focusPane != null) {
      focusPane.getWidget().setImage(uri);
      invalidate();
    }
  }

  /**
   * Draws each pane with the one-argument draw, then the cover, into the shared bitmap and returns
   * that same bitmap. The view later recycles it in clearState or release.
   */
  public Bitmap renderResult() {
    canvas.drawColor(Color.WHITE);
    for(int i = 0; i < panes.size(); i++) {
      panes.get(i).draw(canvas);
    }
    cover.draw(canvas);
    return canvasBitmap;
  }

  public boolean allImagesLoaded() {
    // An empty list returns true; any widget without a bitmap returns false.
    for (Widget widget : widgets) {
      if (widget.getBitmap() == null) {
        return false;
      }
    }
    return true;
  }

  private void relinkWidgets() {
    if(panes == null) return;
    panes.listIterator();
    for(int i = 0; i < panes.size(); i++) {
      if(panes != null && panes.get(i) != null) {
        panes.get(i).setWidget(widgets.get(i));
      }
      Log.d(TAG, "<reSetRelation> widget.bitmap = " + widgets.get(i).getBitmap() + " pane.rect = " + panes.get(i).getRect());
    }
  }

  /**
   * Returns the last pane in list order whose rect holds the point. If none holds it, the current
   * focusPane comes back, which may be null.
   */
  private Pane findPaneAt(float x, float y) {
    Pane selected = focusPane;
    for(int i = 0; i < panes.size(); i++) {
      Pane pane = panes.get(i);
      if(pane.getRect().contains((int)x, (int)y)) {
        if (pane != selected) {
          selected = pane;
        }
      }
    }
    return selected;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Nothing is drawn until loadTemplate finishes.
    if(mode == MODE_NONE) {
      return;
    }
    long time = System.currentTimeMillis();
    this.canvas.drawColor(Color.WHITE);

    long time2 = System.currentTimeMillis();
    super.onDraw(canvas);

    // With no press, every pane is drawn with the flag true. During a press only the touched pane
    // gets it.
    for(int i = 0; i < panes.size(); i++) {
      if (touchedPane == null) {
        panes.get(i).draw(this.canvas, true);
      } else {
        if (panes.get(i) == touchedPane) {
          panes.get(i).draw(this.canvas, true);
        } else {
          panes.get(i).draw(this.canvas);
        }
      }
    }
    long time3 = System.currentTimeMillis();
    cover.draw(this.canvas);
    long time4 = System.currentTimeMillis();
    drawFocusFrame(this.canvas);
    long time5 = System.currentTimeMillis();
    canvas.drawBitmap(canvasBitmap, matrix, null);
    Log.e(TAG, "<onDraw>: drawAllWidget : " + (time3 - time2) +
        " drawCover : " + (time4 - time3) +
        " drawOut :" + (System.currentTimeMillis() - time5) +
        " clearDraw : " + (time2 - time) +
        " drawFocusing : " +(time5 - time4));
  }

  /**
   * Runs on the task's worker thread. Each widget is built and given its image outside the lock,
   * and only the add is locked. A null list means the view was released, so the new widget is
   * released and loading stops.
   */
  private void createWidgets(List<Uri> uris) {
    int size = uris.size();
    for(int i = 0; i < size; i++) {
      Widget widget = new Widget(getContext(), viewWidth, viewHeight);
      widget.setImage(uris.get(i));
      synchronized (this) {
        if (widgets == null) {
          widget.release();
          return;
        }
        widgets.add(widget);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // touchHandler runs first so that mode and the touched pane are set before the gesture
    // detector's scroll and tap callbacks read them. Every event is consumed and redraws the view.
    super.onTouchEvent(event);
    if(mode == MODE_NONE) {
      return true;
    }
    long time = System.currentTimeMillis();
    touchHandler.handleEvent(event);
    gestureDetector.onTouchEvent(event);
    Log.e(TAG, "<onTouch> Handle gesture : " + (System.currentTimeMillis() - time));
    invalidate();
    return true;
  }

  /**
   * Insets the rect by half the stroke and clamps it to the cover, so the whole stroke lands
   * inside the bitmap. With a 4 px stroke, a pane at left 0 is drawn from x = 2.
   */
  private void drawFocusFrame(Canvas canvas) {
    if (focusPane != null) {
      Rect r = focusPane.getRect();
      canvas.drawRect(Math.max(r.left + focusLineWidth / 2, focusLineWidth / 2),
          Math.max(r.top + focusLineWidth / 2, focusLineWidth / 2),
          Math.min(r.right - focusLineWidth / 2, cover.getWidth() - focusLineWidth / 2),
          Math.min(r.bottom - focusLineWidth / 2, cover.getHeight() - focusLineWidth / 2),
          focusPaint);
    }
  }

  /**
   * Angle of the line from pointer 1 to pointer 0, in whole degrees between -180 and 180. It needs
   * two pointers, as does getPinchSpan.
   */
  private int getRotationDegrees(MotionEvent event) {
    double dx = (event.getX(0) / scale) - (event.getX(1) / scale);
    double dy = (event.getY(0) / scale) - (event.getY(1) / scale);
    double radians = Math.atan2(dy, dx);
    return (int)Math.toDegrees(radians);
  }

  /**
   * Distance between the first two pointers, in cover pixels.
   */
  private float getPinchSpan(MotionEvent event) {
    float x = event.getX(0) / scale - event.getX(1) / scale;
    float y = event.getY(0) / scale - event.getY(1) / scale;
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Panes keep their rects and only trade widgets, each placed anew in its new pane.
   */
  private void swapPanes(Pane a, Pane b) {
    Widget tmp = a.getWidget();
    a.setWidget(b.getWidget());
    b.setWidget(tmp);
    a.getWidget().resetPlacement();
    b.getWidget().resetPlacement();
  }

  private class TouchHandler implements TouchGestureDetector.TouchGestureListener {

    @Override
    public void onDown(MotionEvent event) {
      // A press outside every pane gets focusPane from findPaneAt. With no focus, the press
      // changes nothing.
      float localX = event.getX() / scale;
      float localY = event.getY() / scale;
      Pane pane = findPaneAt(localX, localY);
      if (pane != null) {
        touchedPane = pane;
        touchedWidget = pane.getWidget();
        mode = MODE_DRAG;
      }
      Log.i(TAG, "<onDown>");
    }

    @Override
    public void onUp(MotionEvent event) {
      // A release in swap mode trades images between the pressed pane and the pane under the
      // finger, then clears focus and hides the tool bar. If focusPane is null, the release leaves
      // swap mode set.
      if (mode == MODE_PANE_MODE) {
        if (focusPane != null) {
          swapPanes(focusPane, touchedPane);
          touchedPane = null;
          touchedWidget = null;
          focusPane = null;
          toolExt.hide();
          mode = MODE_EDIT;
        }
      } else {
        touchedPane = null;
        touchedWidget = null;
        mode = MODE_EDIT;
      }
      Log.i(TAG, "<onUP>");
    }
  }

  private class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      Log.i(TAG, "<onScaleBegin>");
      // Quick scale is turned off so that a double-tap-and-drag does not start a scale.
      detector.setQuickScaleEnabled(false);
      mode = MODE_SCALE_ROTATE;
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // Each step multiplies the widget's scale by the step's factor, so the steps compound.
      if (touchedWidget != null && mode == MODE_SCALE_ROTATE) {
        float scaleFactor = detector.getScaleFactor();
        touchedWidget.setScale(touchedWidget.getScale() * scaleFactor);
        Log.i(TAG, "<onScale> ScaleFactor = " + scaleFactor);
      }
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      mode = MODE_EDIT;
      Log.i(TAG, "<onScaleEnd>");
    }
  }

  private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent event) {
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      float localX = e.getX() / scale;
      float localY = e.getY() / scale;
      Pane pane = findPaneAt(localX, localY);
      // Tapping the focused pane again clears the focus. A tap outside every pane also gets
      // focusPane back from findPaneAt, so it clears the focus too. The tool bar follows the new
      // focus.
      if (pane == focusPane) {
        focusPane = null;
      } else {
        focusPane = pane;
      }
      toolExt.showAt(focusPane, scale);
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent event, float distanceX, float distanceY) {
      if (mode == MODE_DRAG || mode == MODE_PANE_DRAG) {
        if (event.getPointerCount() == 1) {
          if (touchedWidget != null) {
            // Scroll distances are in view pixels and run opposite to the finger, so they are
            // negated and divided by scale. A 54 px move to the right at scale 0.54 moves the
            // image 100 cover pixels.
            touchedWidget.translate(-distanceX / scale, -distanceY / scale);
            mode = MODE_PANE_DRAG;
            float localX = event.getX() / scale;
            float localY = event.getY() / scale;
            // Leaving the pressed pane's rect turns the drag into a swap gesture that ends in
            // onUp.
            if (!touchedPane.getRect().contains((int) localX, (int) localY)) {
              mode = MODE_PANE_MODE;
            }
          }
        } else if (event.getPointerCount() > 1) {
          if (touchedWidget != null) {
            // The first two-finger scroll only records baselines; later scrolls apply changes
            // against them.
            mode = MODE_SCALE_ROTATE;
            startAngle = getRotationDegrees(event);
            startDistance = getPinchSpan(event);
            startRotation = touchedWidget.getRotation();
            startScale = touchedWidget.getScale();
          }
        }
      } else if (mode == MODE_SCALE_ROTATE) {
        if (event.getPointerCount() == 1) {
          mode = MODE_EDIT;
        } else if (event.getPointerCount() > 1) {
          if (touchedWidget != null) {
            // Rotation adds up each step's change, so an angle of 10 then 25 adds 15 degrees.
            // Scale is measured against the starting span: 200 to 300 px from scale 1 gives 1.5.
            int degrees = getRotationDegrees(event);
            int deltaAngle = degrees - startAngle;
            startAngle = degrees;
            startRotation += deltaAngle;
            touchedWidget.setRotation(startRotation);
            float rWidth = getPinchSpan(event);
            float ratio = rWidth / startDistance;
            float scale = startScale * ratio;
            touchedWidget.setScale(scale);
          }
        }
      } else if (mode == MODE_PANE_MODE) {
        // During a swap, the pane under the finger becomes focusPane, so the frame marks the
        // target. Outside every pane it stays the same.
        float localX = event.getX() / scale;
        float localY = event.getY() / scale;
        focusPane = findPaneAt(localX, localY);
      }
      Log.i(TAG, "<onScroll>");
      return true;
    }
  }

  /**
   * Holds the view weakly; loading and finishing skip their work once the view is gone or released.
   */
  static class LoadImagesTask extends AsyncTask {

    private final WeakReference<XJigsawEditView> viewRef;

    @Override
    protected Object doInBackground(Object[] params) {
      return loadWidgets((List[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
      finishLoad((Boolean) o);
    }

    public LoadImagesTask(XJigsawEditView view) {
      viewRef = new WeakReference<>(view);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      viewRef.get().listener.onLoadStart();
    }

    protected void finishLoad(Boolean res) {
      super.onPostExecute(res);
      XJigsawEditView view = viewRef.get();
      if (view != null && view.widgets != null) {
        view.listener.onLoadFinished();
      }
    }

    /**
     * params[0] is the Uri list passed to execute, turned into widgets in order on the worker
     * thread.
     */
    protected Boolean loadWidgets(List<Uri>... params) {
      XJigsawEditView view = viewRef.get();
      if (view == null) {
        return false;
      }
      view.createWidgets(params[0]);
      return true;
    }
  }
}
