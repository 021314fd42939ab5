/*
 * Feeds a list widget one row per watermark MenuItem, showing a single image that changes look
 * while the row is pressed. Each bind gives the row view the item's id and builds a fresh state
 * drawable from the item's normal and selected resources through createStateDrawable. Inflated
 * rows are recycled, with their child views cached in a ViewHolder kept as the view's tag.
 */
package com.transsion.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.common.MenuItem;
import com.common.ViewHolder;
import com.lorvitec.R;

import java.util.List;

public class WatermarkAdapter extends BaseAdapter {

    private List<MenuItem> items;
    private Context context;

    public WatermarkAdapter(Context context, List<MenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context)
                    .inflate(R.layout.menuitem_watermark,
                            parent, false);

            holder.image = v.findViewById(R.id.watermark_item);
            holder.selectImage = (ImageView) v
                    .findViewById(R.id.watermark_item_select);

            holder.indicator = holder.selectImage;
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        if (position < items.size()) {
            MenuItem item = items.get(position);
            // The row view takes the item's id, so the view itself, not only its position, tells
            // which watermark it shows.
            v.setId(item.getId());
            holder.image.setImageDrawable(createStateDrawable(
                    item.getImageResId(), item.getSelectedResId()));
        }
        return v;
    }



    /**
     * While pressed, the drawable shows the normal image with the pressed image drawn over it,
     * since LayerDrawable paints later layers on top; in every other state it shows the normal
     * image alone.
     */
    private Drawable createStateDrawable(int resIdNormal, int resIdPressed) {
        Drawable[] layers = new Drawable[2];
        layers[0] = context.getDrawable(resIdNormal);
        layers[1] = context.getDrawable(resIdPressed);

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, layerDrawable);
        // This state set matches whenever state_pressed is absent, so it covers every non-pressed
        // state.
        stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, context.getDrawable(resIdNormal));

        return stateListDrawable;
    }
}
