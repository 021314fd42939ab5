/*
 * Shows a group of burst photos as a strip of square thumbnails, each one seventh of the screen
 * width, and highlights the ones found in a separate set. setData supplies both the group and that
 * set and refreshes the list. Binding casts each holder to AbsViewHolder and hands it the group
 * entry at that position, and Glide loads that entry's file into the cell. BurstItemDecoration
 * pads the first and last cells so they can sit at the middle of the screen.
 */
package com.transsion.aigallery.activities.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.transsion.aigallery.R;
import com.transsion.aigallery.data.BurstGroup;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;

import java.io.File;
import java.util.Set;

public class BurstSetAdapter extends AbsAdapter {

    private BurstGroup items;
    /**
     * Items that get the bg_burst background. bindItem calls contains on this set, so it must be
     * non-null whenever the group has entries.
     */
    private Set<MediaItem> burstItems;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((AbsViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @NonNull
    public AbsViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        return new BurstViewHolder(new BurstImageView(parent.getContext()));
    }

    public void bindHolder(@NonNull AbsViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // Zero until setData supplies a group, so no binding happens before then.
        return items == null ? 0 : items.size();
    }

    public int getThumbnailSize() {
        // Uses the same width/7 rule that BurstImageView uses for its measured size. On a 1080 px
        // wide screen both give 154 px.
        return MainApp.getInstance().getResources().getDisplayMetrics().widthPixels / 7;
    }

    public void setData(BurstGroup items, Set<MediaItem> burstItems) {
        this.items = items;
        this.burstItems = burstItems;
        notifyDataSetChanged();
    }

    class BurstViewHolder extends AbsViewHolder {

        ImageView thumbnail;

        @Override
        protected void bindItem(Object mFileItem) {
            // The cast selects the MediaItem overload below rather than recursing. An entry that
            // is not a MediaItem throws ClassCastException.
            bindItem((MediaItem) mFileItem);
        }

        public BurstViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view;
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        protected void bindItem(MediaItem item) {
            Glide.with(thumbnail.getContext())
                    .load(new File(item.getFilePath()))
                    .apply(new RequestOptions().error(R.drawable.ic_error_item))
                    .into(thumbnail);
            // A recycled view keeps its old background, so the else branch has to clear it or a
            // highlight would carry over to another item.
            if (burstItems.contains(item)) {
                thumbnail.setBackgroundResource(R.drawable.bg_burst);
            }else {
                thumbnail.setBackground(null);
            }
        }
    }

    class BurstImageView extends AppCompatImageView {

        public BurstImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Ignores the parent's measure specs and always reports a square of width/7. The
            // burst_gap padding on every side insets the image inside that square.
            int pixelSize = getResources().getDisplayMetrics().widthPixels / 7;
            int padding = getResources().getDimensionPixelSize(R.dimen.burst_gap);
            setPadding(padding, padding, padding, padding);
            setMeasuredDimension(pixelSize, pixelSize);
        }
    }

    public static class BurstItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
            RecyclerView.Adapter adapter = parent.getAdapter();
            int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
            int pos = viewHolder.getAdapterPosition();
            if (adapter != null) {
                if (pos == 0) {
                    // Half the screen minus half a cell. At 1080 px that is 540 - 77 = 463, so the
                    // first cell spans 463 to 617 and its centre lands at 540. The last cell gets
                    // the same right offset, and with a single item both offsets apply.
                    outRect.left = (screenWidth >> 1) - ((screenWidth / 7) >> 1);
                }
                if (pos == adapter.getItemCount() - 1) {
                    outRect.right = (screenWidth >> 1) - ((screenWidth / 7) >> 1);
                }
            }
        }
    }
}
