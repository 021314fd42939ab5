/*
 * Feeds a list widget one row per FilterItem, with the item's bitmap as the picture and its name
 * as the label. Rows are inflated only when no recycled view is passed. The found child views are
 * cached in a ViewHolder kept as the view's tag and read back on reuse.
 */
package com.transsion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.common.FilterItem;
import com.common.ViewHolder;
import com.lorvitec.R;

import java.util.List;

public class FilterAdapter extends BaseAdapter {
    List<FilterItem> items;
    Context context;

    public FilterAdapter(Context context, List<FilterItem> items) {
        this.items = items;
        this.context = context;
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
            v = LayoutInflater.from(context).inflate(R.layout.filter_item,
                    parent, false);

            holder.image = v.findViewById(R.id.filter_img);
            holder.selectImage = (ImageView) v
                    .findViewById(R.id.filter_img_select);
            holder.text = v.findViewById(R.id.filter_text);

            holder.indicator = holder.selectImage;
            // indicator and label alias selectImage and text, so either pair of ViewHolder fields
            // reaches the same widgets.
            holder.label = holder.text;
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        if (position < items.size()) {
            FilterItem item = items.get(position);
            holder.image.setImageBitmap(item.getBitmap());
            // Every row gets the same is_select drawable as its selection image; nothing here
            // varies it per item.
            holder.selectImage.setImageResource(R.drawable.is_select);
            holder.text.setText(item.getName());
        }

        return v;
    }
}
