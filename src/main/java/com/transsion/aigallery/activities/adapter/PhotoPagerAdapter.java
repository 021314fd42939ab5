/*
 * Builds one full-screen page per media item for a view pager, taking the list from the first
 * album passed to onItemsLoaded. Videos and GIFs get a SupportImageView page loaded through Glide.
 * Other images get a VersatileImageView fed by a TileImageSource, which is cached by media id in a
 * five-entry LRU cache that refreshCache trims. Pages report finished loads through the
 * PageDoneListener, and taps go to the OnClickPagerListener, with mark and burst taps routed
 * through its MarkClickListener form.
 */
package com.transsion.aigallery.activities.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.calbetor.imageviewer.VersatileImageView;
import com.calbetor.imageviewer.cache.OnClickPagerListener;
import com.calbetor.imageviewer.cache.TileImageSource;
import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.presenter.BasePresenter;
import com.transsion.aigallery.activities.view.SupportImageView;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.ScreenUtils;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter implements BasePresenter.ItemsCallback {

    private List<MediaItem> items;
    private OnClickPagerListener viewerListener;
    private PageDoneListener doneListener;
    /**
     * LruCache counts each entry as size 1 by default, so it holds at most five decoders and drops
     * the least recently used first.
     */
    private LruCache<Integer, TileImageSource> decoderCache = new LruCache<>(5);

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public void setViewerListener(OnClickPagerListener listener) {
        viewerListener = listener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // ViewPager only asks for positions below getCount, so items is non-null here.
        MediaItem item = items.get(position);
        View v;
        // Exact MIME match: only image/gif goes to the Glide page, and every other image type uses
        // the tiling viewer.
        if (item.isVideo() || "image/gif".equals(item.getMimeType())) {
            v = createSupportView(item);
        } else {
            v = createPluginView(item);
        }
        container.addView(v);
        Log.d("PhotoPageAdapter", "instantiateItem==========" + position);
        v.setTag(R.id.tag_key_position, position);
        // The view itself is the page key, and both isViewFromObject and destroyItem rely on that
        // identity.
        return v;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    private View createSupportView(MediaItem item) {
        // With a null root, the layout's root attributes are not turned into layout params.
        // ViewPager supplies its own params when the view is added.
        View v = LayoutInflater.from(MainApp.getInstance()).inflate(R.layout.support_pager_photo_view, null);
        SupportImageView photoView = v.findViewById(R.id.iv_photo);
        photoView.setOnClickListener(this::onPhotoClick);
        // An oversized GIF reports done and flags a decoder error at once, then loads only as a
        // Bitmap, which Glide decodes as the first frame. Done can therefore be reported twice for
        // one item, and the error flag clears if that frame loads.
        if ("image/gif".equals(item.getMimeType()) && !ScreenUtils
                .isWithinScreenLimit(item.getWidth(), item.getHeight())) {
            if (doneListener != null) {
                doneListener.onDone(item.getMediaId());
            }
            photoView.setDecoderError(true);
            Glide.with(photoView.getContext())
                    .asBitmap()
                    .load(item.getPlayableUri())
                    .listener(new RequestListener<Bitmap>() {
                        // onLoadFailed sets the decoder error flag and onResourceReady clears
                        // it. Both report done first and return false.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                         Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (doneListener != null) {
                                doneListener.onDone(item.getMediaId());
                            }
                            photoView.setDecoderError(true);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                         Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if (doneListener != null) {
                                doneListener.onDone(item.getMediaId());
                            }
                            photoView.setDecoderError(false);
                            return false;
                        }
                    })
                    .into(photoView);
        } else {
            // A Drawable request lets a GIF within the screen limit animate and gives a video a
            // still frame.
            Glide.with(photoView.getContext())
                    .load(item.getPlayableUri())
                    .listener(new RequestListener<Drawable>() {
                        // Returning false lets Glide go on to put the result or the error drawable
                        // into the target.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                         Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (doneListener != null) {
                                doneListener.onDone(item.getMediaId());
                            }
                            photoView.setDecoderError(true);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                         Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (doneListener != null) {
                                doneListener.onDone(item.getMediaId());
                            }
                            photoView.setDecoderError(false);
                            return false;
                        }
                    }).into(photoView);
        }

        ImageView markView = v.findViewById(R.id.iv_mark);
        if (item.isVideo()) {
            markView.setVisibility(View.VISIBLE);
            markView.setImageResource(R.drawable.ic_mark_video);
            // Does nothing unless viewerListener implements MarkClickListener. The lambda's view
            // argument is not passed on.
            markView.setOnClickListener(v12 -> dispatchVideoClick(item, markView, v12));
        } else {
            markView.setVisibility(View.GONE);
        }
        return v;
    }

    private void onPhotoClick(View v) {
        if (viewerListener != null) {
            viewerListener.onPagerClick(v);
        }
    }


    private void dispatchVideoClick(MediaItem item, ImageView markView, View v1) {
        if (viewerListener instanceof MarkClickListener) {
            ((MarkClickListener) viewerListener).onMarkClick(item, markView);
        }
    }

    @SuppressLint("InflateParams")
    private View createPluginView(MediaItem item) {
        View v = LayoutInflater.from(MainApp.getInstance())
                .inflate(R.layout.plugin_pager_photo_viewer, null);
        VersatileImageView imageView = v.findViewById(R.id.versatile_image_view);
        imageView.setOnClickPagerListener(viewerListener);
        Uri imgUri = item.isLocal() ? Uri.parse("file://" + item.getFilePath())
                : item.getContentUri();
        // A cached source is reused as it is, so its URI, rotation and done listener stay those
        // from its creation until it is evicted. A listener set later reaches only sources created
        // after that.
        TileImageSource tileSource = decoderCache.get(item.getMediaId());
        if (tileSource == null) {
            tileSource = new TileImageSource()
                    .setUri(imgUri)
                    .setRotation(item.getRotation())
                    .setRequestId(item.getMediaId())
                    .setDoneListener(doneListener);
            decoderCache.put(item.getMediaId(), tileSource);
        }
        imageView.setImageDecoder(tileSource);
        // Unlike the support page, this page asks for MATCH_PARENT in both directions.
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView markView = v.findViewById(R.id.iv_mark);
        // Selectable items show the refocus mark, whose click follows the same MarkClickListener
        // path as the video mark.
        if (item.isSelectable()) {
            markView.setVisibility(View.VISIBLE);
            markView.setImageResource(R.drawable.ic_aigallery_refocus);
            markView.setOnClickListener(v13 -> dispatchRefocusClick(item, markView, v13));
        } else {
            markView.setVisibility(View.GONE);
        }

        ViewGroup burstContainer = v.findViewById(R.id.ll_burst);
        if (item.hasCluster()) {
            // The Boolean tag records whether the burst bar is showing. Both branches set it, so
            // every plugin page carries the tag.
            burstContainer.setTag(true);
            burstContainer.setVisibility(View.VISIBLE);
            TextView burstCountView = v.findViewById(R.id.burst);
            // The summary is formatted with the cluster's size, so a cluster of 6 fills in 6.
            burstCountView.setText(MainApp.getInstance().getString(R.string.burst_sumaary, item.getCluster().size()));
            burstContainer.setOnClickListener(v1 -> dispatchBurstClick(item, v1));
        }else {
            burstContainer.setTag(false);
            burstContainer.setVisibility(View.GONE);
        }

        return v;
    }

    private void dispatchRefocusClick(MediaItem item, ImageView markView, View v1) {
        if (viewerListener instanceof MarkClickListener) {
            ((MarkClickListener) viewerListener).onMarkClick(item, markView);
        }
    }

    /**
     * Unlike the other dispatchers, this cast has no instanceof check, so a page with a cluster
     * needs viewerListener to be a MarkClickListener.
     */
    private void dispatchBurstClick(MediaItem item, View v){
        ((MarkClickListener) viewerListener).onMarkClick(item, v);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only the view is removed. Its decoder stays in decoderCache and is reused if that item's
        // page is built again.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes ViewPager destroy and reinstantiate every page after
        // notifyDataSetChanged, so new items show up.
        return POSITION_NONE;
    }

    public void setDoneListener(PageDoneListener listener) {
        this.doneListener = listener;
    }

    public interface PageDoneListener {
        /**
         * Support pages call this with the media id of the item whose load finished or failed.
         */
        void onDone(int id);
    }

    public interface MarkClickListener extends OnClickPagerListener {
        void onMarkClick(MediaItem item, View v);
    }

    @Override
    public void onItemsLoaded(List<AlbumItem> list) {
        // A null or empty list keeps the current items but still notifies, so the pages are
        // rebuilt.
        if (list != null && list.size() > 0) {
            AlbumItem item = list.get(0);
            if (item != null) {
                this.items = item.getMediaItems();
            }
        }
        notifyDataSetChanged();
    }

    public void refreshCache(int requestId) {
        // requestId is read as a position in items, not as a media id. With 5 items, requestId 2
        // keeps only the decoder for the media id of items[2] and evicts the rest, while requestId
        // 7 clears the whole cache.
        if (items != null && requestId < items.size()) {
            MediaItem item = items.get(requestId);
            TileImageSource source = decoderCache.get(item.getMediaId());
            decoderCache.evictAll();
            if (source != null) {
                decoderCache.put(item.getMediaId(), source);
            }
        } else {
            decoderCache.evictAll();
        }
    }
}
