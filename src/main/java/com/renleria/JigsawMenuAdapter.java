/*
 * Supplies one menu row per MenuItem for a list widget. Rows are reused through a ViewHolder kept
 * in the view's tag, and each row is given its item's id, image and background.
 */
package com.renleria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class JigsawMenuAdapter extends BaseAdapter {

  private List<MenuItem> items;
  private Context context;

  public JigsawMenuAdapter(Context context, List<MenuItem> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    ViewHolder holder;
    // A row is inflated only when no recycled view is passed in, so the findViewById lookups run
    // once per row. A recycled view brings back its holder through getTag.
    if (view == null) {
      holder = new ViewHolder();
      view = LayoutInflater.from(context).inflate(R.layout.menuitem_jigsaw, viewGroup, false);
      holder.icon = view.findViewById(R.id.jigsaw_item);
      // indicator and selectIcon are assigned the same view; only selectIcon is written below.
      holder.indicator = holder.selectIcon = view.findViewById(R.id.jigsaw_item_select);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    // An index past the list returns the view unchanged, keeping whatever content it last held.
    if (i < items.size()) {
      MenuItem item = items.get(i);
      view.setId(item.getId());
      holder.icon.setImageResource(item.getImageRes());
      holder.selectIcon.setBackgroundResource(item.getBackgroundRes());
      holder.selectIcon.setImageResource(item.getImageRes());
    }
    return view;
  }
}
