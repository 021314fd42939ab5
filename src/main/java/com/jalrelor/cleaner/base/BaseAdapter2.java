/*
 * Generic RecyclerView adapter base that keeps a list of items, builds holders through the
 * subclass's newHolder and links each holder back to the adapter. onCreateViewHolder goes through
 * createHolder, which also records the parent's Context. setItems refills the held list and
 * redraws everything, and ViewHolder caches child view lookups by id.
 */
package com.jalrelor.cleaner.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter2<T, V extends BaseAdapter2.ViewHolder> extends RecyclerView.Adapter {

    /**
     * Never null after construction, because a null argument to the constructor is replaced by a
     * new ArrayList.
     */
    protected List<T> items;

    protected Context context;

    protected ItemClickListener listener;

    private final Object lock = new Object();

    public BaseAdapter2(List<T> items) {
        if(items == null){
            this.items = new ArrayList<>();
        }else{
            this.items = items;
        }
    }

    @NonNull
    public V createHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Overwritten on every holder creation with the parent's Context.
        context = viewGroup.getContext();
        V holder = newHolder(viewGroup, viewType);
        holder.setAdapter(this);
        return holder;
    }

    public T getItem(int position) {
        // Positions at or past the end return null instead of throwing; e.g. with 3 items,
        // getItem(3) is null.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    /**
     * A null argument swaps in a fresh empty list and redraws it. Otherwise the elements are
     * copied into the current list and the whole list is redrawn.
     */
    public void setItems(@Nullable List<T> items) {
        if(items == null){
            this.items = new ArrayList<>();
            notifyDataSetChanged();
            return;
        }
        // The same list object is kept and refilled, so a list passed to the constructor is the
        // one cleared here.
        synchronized (lock){
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

    }

    protected abstract V newHolder(@NonNull ViewGroup viewGroup, int viewType);

    public boolean isEmpty() {
        return this.items == null || this.items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // RecyclerView passes the view type as this second argument, and it is forwarded unchanged
        // to newHolder.
        return createHolder(viewGroup, position);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        BaseAdapter2 adapter;

        SparseArray<View> views = new SparseArray<>();

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public <E extends View> E findView(int id) {
            // Each id is looked up in the item view once and then served from the SparseArray. The
            // unchecked cast returns the view as whatever View type the caller expects, so a
            // mismatch fails with ClassCastException at the call site.
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return (E) view;
        }

        public void setAdapter(BaseAdapter2 adapter){
            this.adapter = adapter;
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
