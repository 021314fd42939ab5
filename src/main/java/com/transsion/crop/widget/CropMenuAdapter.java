/*
 * Passes the context and item list straight to AdjustScrollAdapter and adds no behaviour of its
 * own.
 */
package com.transsion.crop.widget;

import android.content.Context;

import com.lorvitec.AdjustItem;
import com.lorvitec.AdjustScrollAdapter;

import java.util.List;

/** Items of the crop menu. */
public class CropMenuAdapter extends AdjustScrollAdapter {
    public CropMenuAdapter(Context context, List<AdjustItem> items) {
        super(context, items);
    }
}
