package com.transsion.crop.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.lorvitec.XHorizScrollView;

/** The editor's crop menu: the icon strip of XHorizScrollView. */
public class CropBottomMenu extends XHorizScrollView {
    public interface OnItemClickListener extends ItemClickListener {
    }

    public CropBottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No item selected. */
    public void reset() {
        setSelectedIndex(-1);
    }
}
