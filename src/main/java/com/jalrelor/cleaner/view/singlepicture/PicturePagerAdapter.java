/*
 * Feeds the picture pager one PictureFragment per visible item of a PictureList, each built from
 * the item's label. Because getItemPosition always reports POSITION_NONE, each updateMediaGroup
 * call makes the pager discard and recreate all of its page fragments instead of matching old
 * pages to new items.
 */
package com.jalrelor.cleaner.view.singlepicture;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jalrelor.cleaner.data.model.PictureItem;
import com.jalrelor.cleaner.data.model.PictureList;

import java.util.ArrayList;
import java.util.List;

public class PicturePagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "a";

    /**
     * Visible items of the group; an empty list when the adapter is created without a group.
     */
    private List<PictureItem> items;
    private PictureList mediaGroup;

    public PicturePagerAdapter(FragmentManager fragmentManager, PictureList mediaGroup) {
        super(fragmentManager);
        this.mediaGroup = mediaGroup;
        items = mediaGroup == null ? new ArrayList<PictureItem>()
            : mediaGroup.getVisibleItems();
    }

    /**
     * mediaGroup must be non-null here, since its visible items become the new page list.
     */
    public void updateMediaGroup(PictureList mediaGroup) {
        items = mediaGroup.getVisibleItems();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        Log.d(TAG, "<destroyItem> destroyItem");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        return PictureFragment.newInstance(items.get(position).getLabel());
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE tells the pager that no existing page keeps its place, so a removed item's
        // page cannot linger.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Log.d(TAG, "<instantiateItem> instantiateItem");
        return super.instantiateItem(container, position);
    }
}
