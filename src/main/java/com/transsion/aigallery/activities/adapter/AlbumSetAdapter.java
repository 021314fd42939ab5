/*
 * Lists albums as cards, with one holder type for every row. onItemsLoaded swaps in the album list
 * and refreshes it. Each row binds through AbsViewHolder.bind, which fills in the title, count and
 * cover and attaches the shared click listener from AbsAdapter. AlbumSetItemDecorator adds space
 * under the last row while a given cover view is visible.
 */
package com.transsion.aigallery.activities.adapter;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.presenter.BasePresenter;
import com.transsion.aigallery.arch.glide.GlideHelper;
import com.transsion.aigallery.arch.glide.ThumbnailTransformation;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumSetAdapter extends AbsAdapter implements BasePresenter.ItemsCallback {
    /**
     * Starts empty so there are no rows before the first load; a null list from onItemsLoaded also
     * gives zero rows.
     */
    private List<AlbumItem> albums = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((AbsViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createViewHolderForType(parent, viewType);
    }

    @NonNull
    public AbsViewHolder createViewHolderForType(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new AlbumSetViewHolder(inflater.inflate(R.layout.item_album_set_media, parent, false));
    }

    public void bindItem(@NonNull AbsViewHolder holder, int position) {
        holder.bind(albums.get(position));
    }

    @Override
    public int getItemCount() {
        if (albums == null) {
            return 0;
        }
        return albums.size();
    }

    @Override
    public void onItemsLoaded(List<AlbumItem> albums) {
        // The caller's list is kept by reference and not copied, so later changes to it show up
        // only after another notify.
        this.albums = albums;
        notifyDataSetChanged();
    }

    class AlbumSetViewHolder extends AbsViewHolder {
        TextView titleText = (TextView) findView(R.id.tv_title);
        TextView countText = (TextView) findView(R.id.tv_num);
        ImageView coverImage = (ImageView) findView(R.id.iv_picture);

        AlbumSetViewHolder(View itemView) {
            super(itemView);
        }

        protected void bindAlbum(AlbumItem albumItem) {
            // An album of type 255 gets the fixed other-albums title, its row count and a bundled
            // icon, and then returns before the regular path.
            if (albumItem.getAlbumType() == 255) {
                titleText.setText(R.string.str_other_albums);
                countText.setText(String.valueOf(albumItem.getRowCount()));
                GlideHelper.configure(Glide.with(coverImage.getContext())
                        .load(Integer.valueOf(R.drawable.ic_other_album))).into(coverImage);
                return;
            }
            titleText.setText(albumItem.getAlbumName());
            // Regular albums show their name and the size of their media list.
            countText.setText(String.valueOf(albumItem.getMediaItems().size()));
            MediaItem item = albumItem.getCoverItem();
            // The cover's modification time keys the Glide cache, so an edited cover is reloaded;
            // without a cover item a bundled empty-album image is shown.
            if (item != null) {
                GlideHelper.configure(Glide.with(coverImage.getContext())
                        .asBitmap().load(albumItem.getCoverItem().getFilePath()))
                        .apply(new RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(item.getModifyTimeMillis())))
                        .apply(new RequestOptions().error(R.drawable.ic_error_item))
                        .apply(new RequestOptions().transform(new ThumbnailTransformation()))
                        .into(coverImage);
            } else {
                GlideHelper.configure(Glide.with(coverImage.getContext())
                        .load(Integer.valueOf(R.drawable.ic_empty_albumset))).into(coverImage);
            }

        }

        @Override
        protected void bindItem(Object item) {
            bindAlbum((AlbumItem) item);
        }
    }

    public static class AlbumSetItemDecorator extends RecyclerView.ItemDecoration {
        private ImageView coverView;

        public AlbumSetItemDecorator(ImageView coverView) {
            this.coverView = coverView;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Nothing is added while the cover view is not VISIBLE.
            if (coverView.getVisibility() != View.VISIBLE) {
                return;
            }
            final RecyclerView.Adapter<?> adapter = parent.getAdapter();
            final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            // Only the last adapter position gets a bottom inset equal to the cover view's current
            // height; other rows keep zero offsets. getHeight is 0 until the cover view has been
            // laid out.
            if (adapter != null && holder != null && (adapter.getItemCount() - 1) == holder.getAdapterPosition()) {
                outRect.set(0, 0, 0, coverView.getHeight());
            }
        }
    }
}
