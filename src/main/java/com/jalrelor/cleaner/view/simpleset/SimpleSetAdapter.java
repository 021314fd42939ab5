/*
 * Binds PictureItem rows, each with a Glide-loaded image and a check icon, and keeps the selection
 * on the items themselves rather than in the adapter. A click on the image or on its check area
 * goes to the inherited listener with the holder's current adapter position, and the caller
 * decides what follows. selectAll, toggleItem and the getChecked queries all read or write the
 * checked flag of the same getItems() list, so the selection holds across rebinding for as long as
 * that list is kept.
 */
package com.jalrelor.cleaner.view.simpleset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.base.BaseAdapter2;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class SimpleSetAdapter extends BaseAdapter2<PictureItem, BaseAdapter2.ViewHolder> {

    private List<PictureItem> items2 = new ArrayList<>();

    public SimpleSetAdapter(@Nullable List<PictureItem> data) {
        super(data);
    }

    /**
     * Returns without binding when getItem yields null for the position. The click listeners are
     * rebuilt on every bind and read holder.getAdapterPosition() at click time, so a row that has
     * shifted since binding still reports where it is now.
     */
    public void bindItem(@NonNull ViewHolder holder, int position) {
        PictureItem item = getItem(position);
        if (item == null) {
            return;
        }

        final ImageView img = (ImageView) holder.findView(R.id.img_item);
        View checkLayout = holder.findView(R.id.layout_check_item);
        final ImageView checkItem = (ImageView) holder.findView(R.id.check_item);

        // The item's label is the Glide load source, and the image is cropped to fill the view.
        Glide.with(context)
            .load(item.getLabel())
            .apply(RequestOptions.centerCropTransform())
            .into(img);

        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });

        // Both branches set the icon, so a recycled holder never keeps the previous item's check
        // state.
        if (item.isChecked()) {
            checkItem.setImageResource(R.drawable.ic_checked);
        } else {
            checkItem.setImageResource(R.drawable.ic_check_one);
        }
    }

    /**
     * Every row is redrawn because any item's flag may have changed.
     */
    public void selectAll(boolean selected) {
        for (PictureItem item : getItems()) {
            item.setChecked(selected);
        }
        notifyDataSetChanged();
    }

    @Override
    protected ViewHolder newHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_simpleset, parent, false));
    }

    /**
     * position must lie within getItems(), or List.get throws; only that row is redrawn.
     */
    public void toggleItem(int position) {
        getItems().get(position).toggleChecked();
        notifyItemChanged(position);
    }

    /**
     * Adds getSize() of the checked items into a long; for example, checked sizes 100 and 250 next
     * to an unchecked 400 give 350.
     */
    public long getCheckedSize() {
        long totalSize = 0;
        for (PictureItem item : getItems()) {
            if (item.isChecked()) {
                totalSize += item.getSize();
            }
        }
        return totalSize;
    }

    public int getCheckedCount() {
        int res = 0;
        for (PictureItem item : getItems()) {
            if (item.isChecked()) {
                res++;
            }
        }
        return res;
    }

    public List<PictureItem> getCheckedItems() {
        List<PictureItem> checkedItems = new ArrayList<>();
        for (PictureItem item : getItems()) {
            if (item.isChecked()) {
                checkedItems.add(item);
            }
        }
        return checkedItems;
    }

    /**
     * An empty list returns false rather than a vacuous true.
     */
    public boolean isAllChecked() {
        List<PictureItem> items = getItems();
        if (items.size() == 0) {
            return false;
        }
        for (PictureItem item : items) {
            if (!item.isChecked()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Casts to the adapter's own ViewHolder, which newHolder creates, and hands off to
        // bindItem.
        bindItem((ViewHolder) holder, position);
    }
}
