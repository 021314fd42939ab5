/*
 * Shows bottom toolbar actions, one row per BottomMenuItem. setItems swaps the list and refreshes
 * it, and each bind puts the item's own view into the row container. A tap on a row is mapped back
 * to the item at the holder's current position and passed to the ToolbarClickListener.
 */
package com.transsion.aigallery.activities.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.BottomMenuItem;

import java.util.List;

public class BottomToolbarAdapter extends RecyclerView.Adapter {

    private List<BottomMenuItem> items;

    private ToolbarClickListener clickListener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindToolbarItem((ToolbarViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createViewHolderForType(parent, viewType);
    }

    @NonNull
    public ToolbarViewHolder createViewHolderForType(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_bootm_toolbar, parent, false);
        return new ToolbarViewHolder(view);
    }

    public void bindToolbarItem(@NonNull ToolbarViewHolder holder, int pos) {
        // Each bind replaces the row container's view with a fresh one from the item.
        final BottomMenuItem item = items.get(pos);
        ViewGroup view = (ViewGroup) holder.itemView;
        view.removeAllViews();
        View menuView = item.createView();
        view.addView(menuView);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setClickListener(ToolbarClickListener listener) {
        this.clickListener = listener;
    }

    public void setItems(List<BottomMenuItem> items) {
        // The list is kept by reference; null gives zero rows.
        this.items = items;
        notifyDataSetChanged();
    }

    class ToolbarViewHolder extends RecyclerView.ViewHolder {
        ToolbarViewHolder(View itemView) {
            super(itemView);
            // The listener is attached once, when the holder is created; it reads the position and
            // the list at click time, so it stays correct after rebinding.
            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            int pos = getAdapterPosition();
            // Taps are dropped when the row has no position (-1), no listener is set, or the
            // position is past the current list, for example after setItems shrank it.
            if (pos == -1 || clickListener == null || pos >= items.size()) {
                return;
            }
            BottomMenuItem item = items.get(pos);
            clickListener.onClick(item);
        }
    }

    public static interface ToolbarClickListener {
        void onClick(BottomMenuItem item);

    }
}
