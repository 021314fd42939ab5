package com.transsion.overlayedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;

/**
 * A horizontal row of radio buttons made by an adapter; the tag of each button carries its value
 * (a font name, a colour, a page).
 */
public class HorizontalSelectList extends HorizontalScrollView {
    private final RadioGroup group;
    private BaseAdapter adapter;

    public HorizontalSelectList(Context context, AttributeSet attrs) {
        super(context, attrs);
        group = new RadioGroup(context);
        group.setOrientation(RadioGroup.HORIZONTAL);
        addView(group);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        refresh();
    }

    /** Builds the buttons again from the adapter; none is checked. */
    public void refresh() {
        group.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, group);
            v.setId(View.generateViewId());
            group.addView(v);
        }
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        group.setOnCheckedChangeListener(listener);
    }

    public void setChecked(int index) {
        if (index >= 0 && index < group.getChildCount()) {
            group.check(group.getChildAt(index).getId());
        }
    }

    /** Checks the button whose tag equals value. */
    public void selectItem(Object value) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getTag().equals(value)) {
                setChecked(i);
                return;
            }
        }
    }

    public void reset() {
        group.clearCheck();
    }

    public void setEnable(boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }
}
