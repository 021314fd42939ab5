/*
 * A horizontal strip that fills its first child LinearLayout with one view per adapter item and
 * highlights a single focused position. setAdapter and the data observer rebuild the container's
 * children from the adapter. Each child gets this view as its click listener, so a tap becomes the
 * child's index, goes to the item-click listener and then becomes the focused position.
 * Highlighting reads an ItemHolder from each child's tag to show or hide its indicator and switch
 * its label colour. Scroll-to-start requests go through a Handler that holds the view weakly, so
 * they run later from the message queue rather than inside the call.
 */
package com.renleria;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;

public class BottomScrollView extends HorizontalScrollView implements View.OnClickListener {
    private BaseAdapter adapter;
    private LinearLayout container;

    /**
     * Rebuilds every child view whenever the adapter reports a data change; invalidation does
     * nothing beyond the default.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            populateItems();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    };

    private OnItemClickListener itemClickListener;
    private ScrollHandler handler;

    private boolean highlightEnabled = true;
    private int focusedItemPos = -1;

    public BottomScrollView(Context context) {
        super(context);
        handler = new ScrollHandler(this);
    }

    public BottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new ScrollHandler(this);
    }

    /**
     * Expects a LinearLayout to already be the first child, because populateItems adds the item
     * views to it; afterwards the focus is reset to -1.
     */
    public void setAdapter(BaseAdapter adapter) {
        if(this.adapter != adapter)
            this.adapter = adapter;

        this.adapter.registerDataSetObserver(dataObserver);
        container = (LinearLayout) getChildAt(0);

        populateItems();
        clearSelection();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The scroll is only queued while the highlight is applied at once, so position 0 is marked
     * before the strip actually scrolls.
     */
    public void selectFirstItem() {
        scheduleScrollToStart();
        selectItem(0);
    }

    public void clearSelection() {
        scheduleScrollToStart();
        selectItem(-1);
    }

    /**
     * Runs later through the handler's message queue, not during this call.
     */
    public void scheduleScrollToStart() {
        handler.sendEmptyMessage(ScrollHandler.ACT_SCROLL_START);
    }

    public int getFocusedItemPos() {
        return focusedItemPos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * The child's index equals its adapter position because populateItems adds views in adapter
     * order. The selection only changes when a listener is set.
     */
    @Override
    public void onClick(View v) {
        if(itemClickListener != null) {
            int idx = container.indexOfChild(v);
            itemClickListener.onItemClick(v, idx);
            selectItem(idx);
        }
    }

    /**
     * Re-reads the first child on each measure so that the container is picked up once the
     * layout's children exist.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        container = (LinearLayout) getChildAt(0);
    }

    /**
     * Views are requested with a null convertView each time, so nothing is recycled between
     * rebuilds, and clicks from every child are routed to onClick.
     */
    private void populateItems() {
        if(this.container != null)
            this.container.removeAllViews();

        int cnt = adapter.getCount();
        for (int i = 0; i < cnt; i++) {
            View v = adapter.getView(i, null, container);
            v.setOnClickListener(this);

            container.addView(v);
        }
    }

    /**
     * The start side depends on layout direction: left in LTR, right otherwise; scrollToEnd
     * mirrors this.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void scrollToStart() {
        if(getLayoutDirection() == LAYOUT_DIRECTION_LTR)
            fullScroll(FOCUS_LEFT);
        else
            fullScroll(FOCUS_RIGHT);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void scrollToEnd() {
        if(getLayoutDirection() == LAYOUT_DIRECTION_LTR)
            fullScroll(FOCUS_RIGHT);
        else
            fullScroll(FOCUS_LEFT);
    }

    /**
     * With highlighting disabled the focused position is not updated either. A pos of -1 matches
     * no child, so every item is drawn unfocused.
     */
    private void selectItem(int pos) {
        if(!highlightEnabled)
            return;

        if(pos != focusedItemPos)
            focusedItemPos = pos;

        // No changes before layout
        if(container != null)
            updateItemStyles();
    }

    /**
     * Children with no ItemHolder tag are skipped. The focused child shows its indicator and the
     * focus text colour; the rest use INVISIBLE, which keeps their indicator's space, and the
     * normal colour.
     */
    private void updateItemStyles() {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = container.getChildAt(i);
            ItemHolder holder = (ItemHolder)view.getTag();
            if(holder == null) continue;

            if(focusedItemPos == i) {
                if(holder.indicator != null)
                    holder.indicator.setVisibility(VISIBLE);

                if(holder.label != null) {
                    holder.label.setTextColor(getResources().getColor(R.color.editor_text_focus));
                }
            } else {
                if(holder.indicator != null)
                    holder.indicator.setVisibility(INVISIBLE);

                if(holder.label != null) {
                    holder.label.setTextColor(getResources().getColor(R.color.editor_text_normal));
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int itemPos);
    }

    /**
     * Holds the view weakly so that queued messages don't keep it alive; each message code maps to
     * scrollToStart or scrollToEnd.
     */
    static class ScrollHandler extends Handler {
        private static final int ACT_SCROLL_START = 0;
        private static final int ACT_SCROLL_END = 1;

        private WeakReference<BottomScrollView> viewRef;

        public ScrollHandler(BottomScrollView view) {
            viewRef = new WeakReference<BottomScrollView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case ACT_SCROLL_START:
                    viewRef.get().scrollToStart();
                    break;

                case ACT_SCROLL_END:
                    viewRef.get().scrollToEnd();
                    break;

                default:
                    break;
            }
        }
    }
}
