/*
 * Pages through the images of one burst group and lets the user toggle which ones are selected.
 * setData supplies the group and a selection set. Each page shows the image with a mark that
 * reflects that set, and a tap on the image adds or removes the item and tells the
 * BurstItemClickListener. The selection set is changed in place, so the caller sees every toggle.
 */
package com.transsion.aigallery.activities.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.transsion.aigallery.R;
import com.transsion.aigallery.data.BurstGroup;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;

import java.util.Set;

public class BurstPagerAdapter extends PagerAdapter {

    private BurstGroup burstGroup;

    private Set<MediaItem> selected;

    private BurstItemClickListener itemClickListener;

    @Override
    public int getCount() {
        return burstGroup != null ? burstGroup.size() : 0;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        final MediaItem item = burstGroup.get(position);
        LayoutInflater inflater = LayoutInflater.from(MainApp.getContext());
        // Inflated without a parent and then added to the container by hand; the returned view
        // doubles as the page key checked by isViewFromObject.
        View view = inflater.inflate(R.layout.pager_burst_view, null);
        ImageView imageView = view.findViewById(R.id.iv_burst);
        ImageView selectView = view.findViewById(R.id.iv_select);
        // Local items load from their file path, others from their content URI.
        Uri uri = item.isLocal() ? Uri.parse("file://" + item.getFilePath()) : item.getContentUri();
        // selected is read here, so setData must have supplied a non-null set before any page is
        // built.
        if (selected.contains(item)) {
            selectView.setImageResource(R.drawable.ic_select);
        } else {
            selectView.setImageResource(R.drawable.ic_un_select);
        }
        Glide.with(imageView.getContext())
                .load(uri).into(imageView);
        container.addView(view);
        imageView.setOnClickListener((view1 -> toggleSelection(item, selectView, position, view1)));
        return view;
    }

    private void toggleSelection(MediaItem item, ImageView selectView, int position, View view) {
        if (selected.contains(item)) {
            selected.remove(item);
            selectView.setImageResource(R.drawable.ic_un_select);
        } else {
            selected.add(item);
            selectView.setImageResource(R.drawable.ic_select);
        }
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes ViewPager rebuild every page on notifyDataSetChanged, so new data
        // and selection marks always show.
        return POSITION_NONE;
    }

    public interface BurstItemClickListener {
        void onItemClick(int pos);
    }

    public void setItemClickListener(BurstItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setData(BurstGroup burstGroup, Set<MediaItem> selected) {
        this.burstGroup = burstGroup;
        this.selected = selected;
        notifyDataSetChanged();
    }
}
