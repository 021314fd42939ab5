/*
 * Feeds a list widget one row per MenuItem with only two images: the item's picture and its
 * selected-state image. Row views are inflated once and then recycled, with their child views
 * cached in a ViewHolder kept as the view's tag.
 */
package com.transsion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.common.MenuItem;
import com.common.ViewHolder;
import com.lorvitec.R;

import java.util.List;

public class FrameAdapter extends BaseAdapter {
    private Context context;
    private List<MenuItem> items;

    public FrameAdapter(Context context, List<MenuItem> list) {
        this.context = context;
        this.items = list;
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
            v = LayoutInflater.from(context).inflate(R.layout.frame_item,
                    parent, false);

            holder.image = v.findViewById(R.id.frame_img);
            holder.selectImage = v.findViewById(R.id.frame_select);

            // Only indicator is aliased; the row has no text view, so text and label are never set
            // on this holder.
            holder.indicator = holder.selectImage;
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        // Positions past the list's end leave a recycled row's old images in place.
        if (position < items.size()) {
            MenuItem item = items.get(position);
            holder.image.setImageResource(item.getImageResId());
            holder.selectImage.setImageResource(item.getSelectedResId());
        }

        return v;
    }

}
