/*
 * Shows a date-grouped media grid. Its rows come from one flat list of header and media items
 * taken from the first loaded album, optionally followed by one blank gap row. getItemViewType
 * maps each position to header (1), media (2) or gap (3), createViewHolderForType builds the
 * matching holder, and bindItem hands the row's MediaItem to it. Header rows look ahead for a
 * media item with a location and show its cached address, or start an asynchronous lookup through
 * a shared LocationResolver. updateLocation receives the result, caches it and writes it only if
 * the header's text view still belongs to that item. selectMode and pick mode decide whether
 * selection marks show.
 */
package com.transsion.aigallery.activities.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.ActionConfig;
import com.transsion.aigallery.activities.presenter.BasePresenter;
import com.transsion.aigallery.arch.glide.ThumbnailTransformation;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.location.LocationResolver;
import com.transsion.aigallery.utils.DateUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class AlbumAdapter extends AbsAdapter implements BasePresenter.ItemsCallback, LocationResolver.Callback {

    /**
     * Read once when the adapter is created and paired with the media id as the key for storing
     * and reading cached addresses, so a later change in MediaDataManager is not seen here.
     */
    private int displayMode = MediaDataManager.getCurrentSetCount();

    /**
     * Null until the first onItemsLoaded with a non-empty album list; header rows and media rows
     * sit in the same list and are told apart by isHead.
     */
    private List<MediaItem> items;

    private ActionConfig pickerConfig;

    /**
     * When true, getItemCount adds one row past the end of items, and that row becomes the gap
     * row.
     */
    private boolean showGap;

    private boolean selectMode;

    /**
     * Created lazily by obtainGeocoder and then reused for later lookups.
     */
    private LocationResolver geocoder;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((AbsViewHolder) holder, position);
    }

    @NonNull
    public AbsViewHolder createViewHolderForType(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 3:
                return new GapViewHolder(inflater.inflate(R.layout.item_gap_view, parent, false));
            case 1:
                return new HeaderViewHolder(inflater.inflate(R.layout.item_album_header, parent, false));
            default:
                return new MediaHolder(inflater.inflate(R.layout.item_album_media, parent, false));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createViewHolderForType(parent, viewType);
    }

    public boolean isHeaderItem(int pos) {
        // Positions at or past the end of items, i.e. the trailing gap row, count as headers here,
        // so the call never indexes past the list.
        if (pos >= items.size()) {
            return true;
        }
        return items.get(pos).isHead();
    }

    public void bindItem(@NonNull AbsViewHolder holder, int position) {
        // The gap row sits at index items.size() and has no data, so its holder is left unbound
        // and gets no click listeners.
        if (items.size() == position) {
            return;
        }
        holder.bind(items.get(position));
    }

    // view types: 1 header, 2 media, 3 trailing gap
    @Override
    public int getItemViewType(int pos) {
        // The gap test must come first: isHeaderItem also returns true past the end, so checking
        // it first would turn the gap row into a header.
        if (pos >= items.size()) {
            return 3;
        }
        if (isHeaderItem(pos)) {
            return 1;
        }
        return 2;
    }

    @Override
    public int getItemCount() {
        // Before any load items is null and the list is empty; the gap row is not added then, even
        // if showGap is set.
        if (items == null) {
            return 0;
        }
        return showGap ? items.size() + 1 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row slot rather than the media item shown
        // there.
        return position;
    }

    @Override
    public void onItemsLoaded(List<AlbumItem> albums) {
        // Only the first album is shown; a null or empty list leaves the previous items in place,
        // yet the view is still refreshed.
        if (albums != null && albums.size() > 0) {
            AlbumItem set = albums.get(0);
            if (set != null) {
                items = set.getSelectedItems();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void updateLocation(String locationCountry, TextView textView, MediaItem mediaItem) {
        if (textView == null || mediaItem == null) {
            return;
        }
        // The address is cached even when the text is not updated, so a later bind of the header
        // can read it through getLocationName without a new lookup.
        ChangeTracker.getInstance().getHelper().setAddress(mediaItem.getMediaId(), displayMode, locationCountry);
        // resolveLocation tags the text view with the media id before the lookup; if the header
        // was recycled for another group meanwhile, the tag differs and the stale address is not
        // shown.
        Integer tag = (Integer) textView.getTag(R.id.tag_key_id);
        if (tag != null && tag == mediaItem.getMediaId()) {
            //加载地标标签
            textView.setText(locationCountry);
        }
    }

    public void setSelectMode(boolean select) {
        this.selectMode = select;
    }

    public void setShowGap(boolean showGap) {
        this.showGap = showGap;
    }

    /**
     * Walks back from checkedPos to the nearest header row and refreshes both rows. The loop stops
     * before index 0, which the default of 0 covers: with headers at 0 and 5, checkedPos 7 finds
     * 5, and checkedPos 3 falls back to 0. If checkedPos is itself a header, both calls refresh
     * the same row.
     */
    public void notifyHeaderChanged(int checkedPos) {
        int headerPos = 0;
        for (int pos = checkedPos; pos > 0; pos--) {
            final MediaItem item = items.get(pos);
            if (item.isHead()) {
                headerPos = pos;
                break;
            }
        }
        notifyItemChanged(checkedPos);
        notifyItemChanged(headerPos);
    }

    /**
     * 获取地址解析器
     */
    private LocationResolver obtainGeocoder(Context context) {
        // The first call creates the resolver with the given context; later calls keep that
        // instance and reset it instead.
        if (geocoder == null) {
            geocoder = new LocationResolver(context);
        } else {
            geocoder.reset();
        }
        return geocoder;
    }

    public class MediaHolder extends AbsViewHolder {

        /**
         * Field initializers run after super(itemView), so findView can already look inside the
         * inflated row.
         */
        public ImageView picture = (ImageView) findView(R.id.iv_picture);

        private ImageView selectView = (ImageView) findView(R.id.iv_select);
        private ImageView markView = (ImageView) findView(R.id.iv_mark);
        private ImageView videoView = (ImageView) findView(R.id.iv_video);

        MediaHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bindItem(Object item) {
            bindMedia((MediaItem) item);
        }

        void bindClick(MediaItem item) {
            // These handlers are this holder's own private methods, not the base class ones, so
            // media taps go through the drawable check below.
            itemView.setOnClickListener(this::onItemClicked);
            itemView.setOnLongClickListener(this::onItemLongClicked);
        }

        @Override
        void bindClickListeners(Object item) {
            bindClick((MediaItem) item);
        }

        private void onItemClicked(View view) {
            if (itemClickListener == null) {
                return;
            }
            int pos = getAdapterPosition();
            // A tap is ignored while the thumbnail view has no drawable.
            Drawable drawable = picture.getDrawable();
            if (pos >= 0 && drawable != null && itemClickListener != null) {
                itemClickListener.onItemClick(pos);
            }
        }

        private boolean onItemLongClicked(View view) {
            int pos = getAdapterPosition();
            if (pos >= 0 && itemClickListener != null) {
                itemClickListener.onItemLongClick(pos);
            }
            return true;
        }

        protected void bindMedia(MediaItem item) {
            // The file's modification time is the cache signature, so Glide loads a fresh
            // thumbnail after the file changes; ic_error_item serves as both placeholder and error
            // image.
            RequestOptions option = new RequestOptions().signature(new com.bumptech.glide.signature.ObjectKey(item.getModifyTimeMillis()))
                    .transform(new ThumbnailTransformation())
                    .placeholder(R.drawable.ic_error_item);
            itemView.setTag(item.getMediaId());
            Glide.with(picture.getContext()).asBitmap().load(new File(item.getFilePath())).apply(option)
                    .apply(new RequestOptions().error(R.drawable.ic_error_item)).into(picture);

            // Only one badge is shown, chosen in this order: video, selectable (dual mark),
            // panorama, cluster (burst), else none. For example, a video that also has a cluster
            // gets only the video mark.
            if (item.isVideo()) {
                markView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setImageResource(R.drawable.ic_mark_video);
            } else if (item.isSelectable()) {
                videoView.setVisibility(View.GONE);
                markView.setVisibility(View.VISIBLE);
                markView.setImageResource(R.drawable.ic_mark_dual);
            } else if (item.isPanorama()) {
                videoView.setVisibility(View.GONE);
                markView.setVisibility(View.VISIBLE);
                markView.setImageResource(R.drawable.ic_mark_panorama);
            } else if (item.hasCluster()) {
                videoView.setVisibility(View.GONE);
                markView.setVisibility(View.VISIBLE);
                markView.setImageResource(R.drawable.ic_burst);
            } else {
                videoView.setVisibility(View.GONE);
                markView.setVisibility(View.GONE);
            }
            // In pick mode the check mark is INVISIBLE rather than GONE, so it keeps its layout
            // space; its image still follows isSelected either way.
            if (selectMode) {
                if (!isPickMode()) {
                    selectView.setVisibility(View.VISIBLE);
                } else {
                    //标记不可见
                    selectView.setVisibility(View.INVISIBLE);
                }
                if (item.isSelected()) {
                    selectView.setImageResource(R.drawable.ic_select);
                } else {
                    selectView.setImageResource(R.drawable.ic_un_select);
                }
            } else {
                selectView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isPickMode() {
        // Pick mode means the config action equals ACTION_PICK ignoring case, or the config
        // requests a picture; with no config set it is false.
        return pickerConfig != null && (Intent.ACTION_PICK.equalsIgnoreCase(pickerConfig.getAction()) || pickerConfig.isRequestPic());
    }

    public void setPickerConfig(ActionConfig config) {
        this.pickerConfig = config;
    }

    class HeaderViewHolder extends AbsViewHolder {

        TextView dateText = (TextView) findView(R.id.tv_header_date);
        TextView locationText = (TextView) findView(R.id.tv_header_location);
        ImageView selectIcon = (ImageView) findView(R.id.iv_select);

        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Nullable
        private MediaItem findNearbyLocationItem() {
            final int headerPosition = getAdapterPosition();
            final int itemCount = items.size();
            int count = headerPosition + 10;
            for (int pos = headerPosition; pos <= count; pos++) {
                if (pos + 1 >= itemCount) {
                    break;
                }
                final MediaItem item = items.get(pos + 1);
                if (item.hasLocation()) {
                    return item;
                }
                if (item.isHead()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void bindItem(Object item) {
            bindHeader((MediaItem) item);
        }

        @Override
        void bindClickListeners(Object item) {
            bindClick((MediaItem) item);
        }

        protected void bindHeader(MediaItem item) {
            // On a cache miss the text is cleared, so a recycled header does not keep another
            // group's address, and a lookup is started whose result arrives in updateLocation.
            // With no nearby located item, both steps do nothing and the text stays empty.
            MediaItem locationItem = findNearbyLocationItem();
            String locationName = getLocationName(locationItem, locationText);
            //获取当前语言环境
            Context context = dateText.getContext();
            Configuration configuration = context.getResources().getConfiguration();
            Locale locale = configuration.locale;
            //如果有地址，显示地址
            if (locationName != null) {
                locationText.setText(locationName);
            } else {
                locationText.setText("");
                resolveLocation(locationItem, locationText);
            }
            // formatDate gets the cluster date and the current locale's language. A null result
            // shows the today string, "0" shows a weekday name, and any other value is shown as
            // is.
            String date = DateUtils.formatDate(item.getClusterDate(), locale.getLanguage());
            if (date == null) {
                date = dateText.getContext().getResources().getString(R.string.album_today);
                dateText.setText(date);
            } else if (date.equals("0")) {
                //显示周几
                final Context ctx = dateText.getContext();
                // The value in DateUtils.hourOfDay is passed as the weekday index to
                // getWeekdayName.
                date = getWeekdayName(DateUtils.hourOfDay, ctx);
                dateText.setText(date);
            } else {
                dateText.setText(date);
            }
            // Same visibility rules as the media check mark, but with checkbox images.
            if (selectMode) {
                if (!isPickMode()) {
                    selectIcon.setVisibility(View.VISIBLE);
                } else {
                    //标记不可见
                    selectIcon.setVisibility(View.INVISIBLE);
                }
                if (item.isSelected()) {
                    selectIcon.setImageResource(R.drawable.os_checkbox_checked);
                } else {
                    selectIcon.setImageResource(R.drawable.os_checkbox_unchecked);
                }
            } else {
                selectIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Only the select icon gets a listener; because this override replaces the base wiring,
         * the header row itself has none.
         */
        void bindClick(MediaItem item) {
            //添加选择区域点击点击
            selectIcon.setOnClickListener(this::onItemLongClicked);
        }

        /**
         * A tap on the select icon reports onItemClick with the header's position; taps on a row
         * no longer in the adapter are dropped.
         */
        private void onItemLongClicked(View view) {
            if (itemClickListener == null) {
                return;
            }
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(pos);
            }
        }
    }

    /**
     * Maps 0 to Sunday through 6 to Saturday; any other value yields null.
     */
    private String getWeekdayName(int position, Context context) {
        Resources resources = context.getResources();
        String weekDay = null;
        switch (position) {
            case 0: {
                weekDay = resources.getString(R.string.album_sunday);
                break;
            }
            case 1: {
                weekDay = resources.getString(R.string.album_monday);
                break;
            }
            case 2: {
                weekDay = resources.getString(R.string.album_tuesday);
                break;
            }
            case 3: {
                weekDay = resources.getString(R.string.album_wednesday);
                break;
            }
            case 4: {
                weekDay = resources.getString(R.string.album_thursday);
                break;
            }
            case 5: {
                weekDay = resources.getString(R.string.album_friday);
                break;
            }
            case 6: {
                weekDay = resources.getString(R.string.album_saturday);
                break;
            }
            default:
                break;
        }
        return weekDay;
    }

    private String getLocationName(MediaItem item,
                                   TextView textView) {
        // Without an item there is nothing to look up; otherwise it returns whatever the address
        // cache holds for this media id and display mode.
        if (item == null) {
            return null;
        }
        return ChangeTracker.getInstance().getHelper().getAddress(item.getMediaId(), displayMode);
    }


    private void resolveLocation(MediaItem item,
                                 TextView textView) {
        if (item == null) {
            return;
        }
        // The tag is set before the lookup starts, so updateLocation can tell whether this view
        // still shows the same item.
        textView.setTag(R.id.tag_key_id, item.getMediaId());
        geocoder = obtainGeocoder(textView.getContext());
        double latitude = item.getLatitude();
        double longitude = item.getLongitude();
        //如果有经纬度,则加载地址
        if (geocoder != null && item.hasLocation()) {
            // Both coordinates pass through normalizeCoordinate before the lookup, and this
            // adapter receives the result as the callback.
            Double latRefer = geocoder.normalizeCoordinate(latitude);
            Double lonRefer = geocoder.normalizeCoordinate(longitude);
            double[] latlon = new double[]{latRefer, lonRefer};
            geocoder.resolveAddress(latlon, this, textView, item);
        }
    }

    public static class AlbumItemDecorator extends RecyclerView.ItemDecoration {
        private int spacing;

        public AlbumItemDecorator(@NonNull Context context, @DimenRes int dimenSpacing) {
            // The spacing is resolved once from the dimension resource to whole pixels.
            spacing = context.getResources().getDimensionPixelOffset(dimenSpacing);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every item gets the same inset on all four sides, so neighbours are separated by
            // twice the spacing: with 4 px, cells sit 8 px apart and 4 px from the list edges.
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    /**
     * Holder for the trailing blank row; it binds nothing, and AlbumAdapter.bindItem returns
     * before calling it anyway.
     */
    private class GapViewHolder extends AbsViewHolder {

        GapViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindItem(Object item) {

        }
    }
}
