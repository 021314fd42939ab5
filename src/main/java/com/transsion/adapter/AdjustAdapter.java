/*
 * Feeds a list widget one row per MenuItem, each row showing an icon, a selection image and a text
 * label taken from the item. getView inflates the row layout only when no recycled view is given.
 * It stores the found child views in a ViewHolder set as the view's tag, and on reuse reads that
 * holder back instead of searching the layout again. The list is kept by reference, not copied.
 */
package com.transsion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.MenuItem;
import com.common.ViewHolder;
import com.lorvitec.R;

import java.util.List;

public class AdjustAdapter extends BaseAdapter{

    private List<MenuItem> items;
    private Context context;

    public AdjustAdapter(Context context, List<MenuItem> items) {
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
        // The id is the position itself, so position 3 gives id 3.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context)
                    .inflate(R.layout.adjust_scrollview_item,
                            parent, false);

            holder.image = (ImageView) v
                    .findViewById(R.id.id_adjust_scrollview_image);
            holder.selectImage = (ImageView) v
                    .findViewById(R.id.id_adjust_scrollview_image_focus);
            holder.text = (TextView) v
                    .findViewById(R.id.id_adjust_scrollview_text);
            // indicator and label point at the same views as selectImage and text, so code reading
            // either pair of ViewHolder fields reaches the same widgets.
            holder.indicator = holder.selectImage;
            holder.label = holder.text;
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        // A position at or past the list's end binds nothing, so the row keeps whatever a recycled
        // view last showed.
        if (position < items.size()) {
            MenuItem item = items.get(position);
            holder.image.setImageResource(item.getImageResId());
            holder.selectImage.setImageResource(item.getSelectedResId());
            holder.text.setText(item.getText());
        }

        return v;
    }
}
