/*
 * Supplies AdjustItem views for a list-backed strip: each view is inflated once, tagged with an
 * ItemViewHolder, and rebound with the item's normal icon and title when it is reused.
 */
package com.lorvitec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AdjustScrollAdapter extends BaseAdapter
{

	private List<AdjustItem> items;
	private LayoutInflater inflater;

	public AdjustScrollAdapter(Context context, List<AdjustItem> items)
	{
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions past the end return the last item instead of throwing.
		if (position >= items.size())
		{
			return items.get(items.size() - 1);
		}
		else
		{
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemViewHolder holder = null;
		View child = null;
		if (convertView == null)
		{
			holder = new ItemViewHolder();
			convertView = inflater.inflate(R.layout.adjust_scrollview_item,
					parent, false);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.id_adjust_scrollview_image);
			holder.label = (TextView) convertView
					.findViewById(R.id.id_adjust_scrollview_text);
			convertView.setTag(holder);
		}
		else
		{
			// A recycled view already carries its holder, so the findViewById lookups are not
			// repeated.
			holder = (ItemViewHolder)convertView.getTag();
		}
		child = convertView;
		
		// An out-of-range position returns the view without rebinding it.
		if (position < items.size())
		{
			AdjustItem item = items.get(position);
			holder.icon.setImageResource(item.iconResId);
			holder.label.setText(item.title);
		}
		
		
		return child;
	}

	public class ItemViewHolder
	{
		ImageView icon;
		TextView  label;
	}

}
