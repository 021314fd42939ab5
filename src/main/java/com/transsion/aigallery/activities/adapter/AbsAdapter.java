/*
 * Base for adapters whose view holders share one optional ItemClickListener kept on the adapter.
 * AbsViewHolder.bind fills the row through bindItem and then attaches tap and long-press handlers
 * that report the holder's current adapter position. Subclasses may override bindClickListeners to
 * wire clicks differently.
 */
package com.transsion.aigallery.activities.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int pos);

        default void onItemLongClick(int pos) {
        }
    }

    public abstract class AbsViewHolder<T> extends RecyclerView.ViewHolder {
        public AbsViewHolder(View itemView) {
            super(itemView);
        }

        void bind(T item) {
            bindItem(item);
            bindClickListeners(item);
        }

        protected abstract void bindItem(T item);

        void bindClickListeners(T item) {
            itemView.setOnClickListener(this::onItemClicked);
            itemView.setOnLongClickListener(this::onItemLongClicked);
        }

        private void onItemClicked(View view) {
            if (itemClickListener == null) {
                return;
            }
            // getAdapterPosition gives a negative value (NO_POSITION) while the row is being
            // removed or is not laid out yet, so such taps are dropped.
            int pos = getAdapterPosition();
            if (pos >= 0 && itemClickListener != null) {
                itemClickListener.onItemClick(pos);
            }
        }

        private boolean onItemLongClicked(View view) {
            int pos = getAdapterPosition();
            if (pos >= 0 && itemClickListener != null) {
                itemClickListener.onItemLongClick(pos);
            }
            // Returning true consumes the long press even with no listener, so a plain click never
            // follows it.
            return true;
        }

        public final <T extends View> T findView(int id) {
            return itemView.findViewById(id);
        }
    }
}
