/*
 * Generic adapter base that holds a context and its own item list. Subclasses supply a single
 * layout id and a holder factory; onCreateViewHolder inflates that layout for every view type and
 * passes the view type on to the factory.
 */
package com.transsion.aigallery.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    protected Context context;
    protected ArrayList<T> items;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void replaceItems(List<T> newItems) {
        // Passing the adapter's own list skips the clear, which would otherwise empty it before
        // copying; a null list simply clears it.
        if (items != newItems) {
            items.clear();
            if (newItems != null) items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public final V onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(getLayoutId(), parent, false);
        return createViewHolder(view, viewType);
    }

    public abstract int getLayoutId();

    public abstract V createViewHolder(View itemView, int viewType);

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected T getItem(int pos) {
        return items.get(pos);
    }
}
