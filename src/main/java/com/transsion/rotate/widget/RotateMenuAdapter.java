/*
 * Supplies the rotate menu's items by passing the context and item list unchanged to
 * AdjustScrollAdapter.
 */
package com.transsion.rotate.widget;

import android.content.Context;

import com.lorvitec.AdjustItem;
import com.lorvitec.AdjustScrollAdapter;

import java.util.List;

/** Items of the rotate menu. */
public class RotateMenuAdapter extends AdjustScrollAdapter {
    public RotateMenuAdapter(Context context, List<AdjustItem> items) {
        super(context, items);
    }
}
