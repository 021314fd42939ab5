package com.transsion.rotate.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvitec.XHorizScrollView;

/** The editor's rotate menu: the icon strip of XHorizScrollView. */
public class RotateBottomMenu extends XHorizScrollView {
    public interface OnItemClickListener extends ItemClickListener {
    }

    public RotateBottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No item selected. */
    public void reset() {
        setSelectedIndex(-1);
    }
}
