/*
 * Shows adapter items as children of the scroll view's first child, a LinearLayout, and highlights
 * the clicked one. setAdapter measures one item to derive visibleCount, then populate rebuilds the
 * children and records each view's adapter position. Drags call shiftForward and shiftBackward,
 * which trade a child at one end for the next or previous adapter item and reset the scroll
 * offset. Clicks map a view to its child index for highlighting and to its adapter position for
 * the listener.
 */
package com.lorvitec;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class XHorizScrollView extends HorizontalScrollView implements View.OnClickListener
{

    private LinearLayout contentLayout;
    private AdjustScrollAdapter adapter;

    private int itemWidth; //宽度  
    private int itemHeight; //高度  
    private int screenWidth;
    private int visibleCount;
    private int shiftCount;
    private int endIndex;

    /**
     * Maps each child view to its adapter position; updated on every add and remove of a child.
     */
    private Map<View, Integer> viewPositions = new HashMap<View, Integer>();

    public XHorizScrollView(Context context)
    {
        super(context);
    }

    public XHorizScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        //获取屏幕宽度  
        WindowManager wm = (WindowManager) context.getSystemService("window");
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // screenWidth is set only by this constructor; with the one-argument constructor it stays
        // 0, which makes visibleCount at most 2.
        screenWidth = outMetrics.widthPixels;
    }

    //子项单击监听器  
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }

    private ItemClickListener itemClickListener;

    public void setAdapter(AdjustScrollAdapter apt)
    {
        adapter = apt;
        //初始化第一屏内容  
        contentLayout = (LinearLayout) getChildAt(0);//linerlayout容器组件  
        View vchild = adapter.getView(0, null, contentLayout);//获取子项布局  
        contentLayout.addView(vchild);
        // Measures only while no item size is stored, so later adapters reuse the first measured
        // size.
        if (itemWidth == 0 && itemHeight == 0)
        {
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            vchild.measure(w, h);
            
            itemHeight = vchild.getMeasuredHeight();
            itemWidth = vchild.getMeasuredWidth();

            itemHeight = vchild.getMeasuredHeight();//测量子项宽高  

            // Items that fit the screen plus two, capped at the item count; for example 1080 px /
            // 200 px = 5, plus 2 gives 7.
            visibleCount = Math.min(adapter.getCount(),
                    (screenWidth / itemWidth) + 2);
        }
        populate(adapter.getCount());//更新可视项目个数及当前项目所在位置  

        selectedIndex = -1;
    }

    public void setOnItemClickListener(ItemClickListener listener)
    {
        itemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Only move events shift: a scroll of one item width or more shifts forward, and a scroll
        // back to 0 shifts backward.
        if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            int scrollX = getScrollX();
            if (scrollX >= itemWidth)
            {
                shiftForward();
            }

            if (scrollX == 0)
            {
                shiftBackward();
            }
        }
        return super.onTouchEvent(ev);
    }

    //触发单击监听器  
    @Override
    public void onClick(View v)
    {
        // Selection and the callback run only when a listener is set; the child index drives the
        // highlight, while viewPositions supplies the adapter position.
        if (itemClickListener != null)
        {
            for (int i = 0; i < contentLayout.getChildCount(); i++)
            {
                if (contentLayout.getChildAt(i) == v)
                {
                    setSelectedIndex(i);
                    break;
                }
            }
            itemClickListener.onItemClick(v, viewPositions.get(v).intValue());
        }   
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentLayout = (LinearLayout) getChildAt(0);
    }

    /**
     * Rebuilds the children from adapter positions 0 to count-1, leaving endIndex at count-1 when
     * count is above zero.
     */
    private void populate(int count)
    {
        contentLayout = (LinearLayout) getChildAt(0);
        contentLayout.removeAllViews();
        viewPositions.clear();

        for (int i = 0; i < count; i++)
        {
            View vchild = adapter.getView(i, null, contentLayout);
            vchild.setOnClickListener(XHorizScrollView.this);
            contentLayout.addView(vchild);
            viewPositions.put(vchild, i);
            endIndex = i;
        }

        refreshItemStyles();
    }

    protected void shiftForward()
    {
        // Returns when the last adapter item is already the last child, which is where populate
        // with the full count leaves endIndex.
        if (endIndex == adapter.getCount() - 1)
        {
            return;
        }

        // Resetting the scroll to 0 as the leftmost child is dropped keeps the remaining items in
        // place on screen.
        scrollTo(0, 0);
        viewPositions.remove(contentLayout.getChildAt(0));
        contentLayout.removeViewAt(0);

        View child = adapter.getView(++endIndex, null, contentLayout);
        child.setOnClickListener(this);
        contentLayout.addView(child);
        viewPositions.put(child, endIndex);
        shiftCount++;
    }

    protected void shiftBackward()
    {
        if (shiftCount == 0)
        {
            return;
        }

        // The item to prepend sits visibleCount before endIndex; for example, endIndex 9 and
        // visibleCount 7 give position 2, and a negative position does nothing.
        int pos = endIndex - visibleCount;
        if (pos >= 0)
        {
            int lastestView = contentLayout.getChildCount() - 1;
            View Child = contentLayout.getChildAt(lastestView);
            viewPositions.remove(Child);
            contentLayout.removeViewAt(lastestView);

            View child = adapter.getView(pos, null, contentLayout);
            viewPositions.put(child, pos);
            contentLayout.addView(child, 0);
            child.setOnClickListener(this);

            // Scrolling by one item width compensates for the child inserted at the left, so the
            // visible items do not jump.
            scrollTo(itemWidth, 0);

            endIndex--;
            shiftCount--;
        }
    }

    //添加当前位置指示符  
    private int selectedIndex = -1;

    protected void setSelectedIndex(int index)
    {
        // Repeating the current index skips the restyle.
        if (index == selectedIndex) return;
        selectedIndex = index;
        //更新指示符  
        refreshItemStyles();
    }

    protected void refreshItemStyles()
    {

        // Styles child i from adapter.getItem(i), which clamps to the last item; children without
        // an ItemViewHolder tag are skipped.
        for (int i = 0; i < contentLayout.getChildCount(); i++)
        {
            View child = contentLayout.getChildAt(i);
            AdjustScrollAdapter.ItemViewHolder holder = (AdjustScrollAdapter.ItemViewHolder) child.getTag();
            AdjustItem item = (AdjustItem)adapter.getItem(i);
            if (holder != null)
            {
                if (selectedIndex == i)
                {
                    holder.icon.setImageResource(item.selectedIconResId);
                    holder.label.setTextColor(getResources().getColor(R.color.editor_text_focus));
                }
                else
                {
                    holder.icon.setImageResource(item.iconResId);
                    holder.label.setTextColor(getResources().getColor(R.color.editor_text_normal));
                }
            }
        }

        invalidate();
    }

}
