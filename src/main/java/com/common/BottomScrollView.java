package com.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

/**
 * The editor's item strip: the collage's strip, plus the names the editor calls it by.
 */
public class BottomScrollView extends com.renleria.BottomScrollView {
    private BaseAdapter adapter;

    public BottomScrollView(Context context) {
        super(context);
    }

    public BottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    /** No item selected, scrolled back to the start. */
    public void reset() {
        clearSelection();
    }

    public void resetScroll() {
        scheduleScrollToStart();
    }

    /** Rebuilds the items from the adapter, e.g. once thumbnails are made; the selection stays. */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
