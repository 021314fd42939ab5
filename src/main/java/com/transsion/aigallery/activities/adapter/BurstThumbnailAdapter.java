/*
 * RecyclerView adapter that inflates item_burst_thumbnail rows and keeps each row's text view in a
 * ThumbnailViewHolder. Its item count is the size of the paths list.
 */
package com.transsion.aigallery.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.presenter.BasePresenter;
import com.transsion.aigallery.data.AlbumItem;

import java.util.ArrayList;
import java.util.List;

public class BurstThumbnailAdapter extends RecyclerView.Adapter implements BasePresenter.ItemsCallback {

    class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            // Looked up once per inflated row, so binding does not have to search the view tree
            // again.
            label = itemView.findViewById(R.id.item);
        }
    }

    private Context context;
    /**
     * The initial capacity of 20 only presizes the list and does not limit it.
     */
    private List<String> paths = new ArrayList<>(20);

    public BurstThumbnailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders for this adapter.
        this.bindHolder((ThumbnailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    public ThumbnailViewHolder createHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params and leaves
        // adding the view to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_burst_thumbnail, parent, false);
        return new ThumbnailViewHolder(view);
    }

    public void bindHolder(ThumbnailViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onItemsLoaded(List<AlbumItem> albumItems) {

    }

}
