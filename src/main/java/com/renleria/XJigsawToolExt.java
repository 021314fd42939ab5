/*
 * Floating bar with four tool buttons, shown beside the focused pane. Each click is sent by view
 * id to the single ToolExtListener that the edit view supplies. showAt turns the pane rect from
 * cover to view pixels with the given scale and places the bar through margins, so the parent must
 * give it MarginLayoutParams. setCanvasSize must be called first so that the overflow check knows
 * the canvas height.
 */
package com.renleria;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class XJigsawToolExt extends LinearLayout implements View.OnClickListener {

  public interface ToolExtListener {

    public void onChange();

    public void onRotate();

    public void onEnlarge();

    public void onShrink();
  }

  private ToolExtListener functionListener;
  private int canvasWidth;
  private int canvasHeight;

  public XJigsawToolExt(Context context) {
    this(context, null);
  }

  public XJigsawToolExt(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public void setOnFunctionListener(ToolExtListener listener) {
    functionListener = listener;
  }

  public void setCanvasSize(int width, int height) {
    canvasWidth = width;
    canvasHeight = height;
  }

  /**
   * The bar goes 8 px left of the pane and 15 px below it. If that would pass the canvas bottom,
   * it moves 15 px above the pane, and if that is above the top, it sits inside the pane's bottom.
   * For scale 0.5, a rect with top 200 and bottom 600, a 100 px bar and a 350 px canvas: 315 >
   * 250, above gives -15, so the margin is 300 - 115 = 185.
   */
  public void showAt(Pane pane, float scale) {
    if (pane != null) {
      Rect rect = pane.getRect();
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
      int x = (int)(rect.left * scale) - 8;
      // Only the left margin is clamped at zero.
      if (x < 0) {
        lp.leftMargin = 0;
      } else {
        lp.leftMargin = x;
      }
      int y = (int)(rect.bottom * scale) + 15;
      lp.topMargin = y;
      // getHeight is the size from the last layout, so it is 0 before the bar has first been laid
      // out.
      if (y > canvasHeight - getHeight()) {
        y = (int)(rect.top * scale) - getHeight() - 15;
        if (y < 0) {
          lp.topMargin = (int)(rect.bottom * scale) - getHeight() - 15;
        } else {
          lp.topMargin = y;
        }
      } else {
        lp.topMargin = y;
      }
      setLayoutParams(lp);
      setVisibility(View.VISIBLE);
      bringToFront();
    } else {
      // A null pane hides the bar, which is how clearing the focus removes it.
      hide();
    }
  }

  public void hide() {
    // INVISIBLE keeps the bar in layout, so its measured height stays available to showAt.
    setVisibility(View.INVISIBLE);
  }

  private void initViews() {
    // Inflating with this bar as root makes the four buttons its children.
    View root = LayoutInflater.from(getContext()).inflate(R.layout.jigsaw_toolext, this);
    ImageView change = root.findViewById(R.id.jigsaw_tool_change);
    ImageView rotate = root.findViewById(R.id.jigsaw_tool_rotate);
    ImageView enlarge = root.findViewById(R.id.jigsaw_tool_enlarge);
    ImageView shrink = root.findViewById(R.id.jigsaw_tool_shrink);
    change.setOnClickListener(this);
    rotate.setOnClickListener(this);
    enlarge.setOnClickListener(this);
    shrink.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // Clicks before a listener is set are dropped.
    if (functionListener == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.jigsaw_tool_change) {
      functionListener.onChange();
    } else if (id == R.id.jigsaw_tool_rotate) {
      functionListener.onRotate();
    } else if (id == R.id.jigsaw_tool_enlarge) {
      functionListener.onEnlarge();
    } else if (id == R.id.jigsaw_tool_shrink) {
      functionListener.onShrink();
    }
  }
}
