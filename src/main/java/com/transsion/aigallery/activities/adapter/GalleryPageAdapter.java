/*
 * Gives a view pager two pages: an album view of the default bucket followed by an album-set view.
 * Each page gets the shared toolbar and a bundle of arguments. When the activity is launched to
 * get content, the constructor first enters a media picker and passes its id to both fragments,
 * and releasePicker exits it later. Both fragments are built once in the constructor and the same
 * instances are returned on every getItem call.
 */
package com.transsion.aigallery.activities.adapter;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.activities.fragment.AbsFragment;
import com.transsion.aigallery.activities.fragment.AlbumFragment;
import com.transsion.aigallery.activities.fragment.AlbumSetFragment;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaDB;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;

import java.util.ArrayList;
import java.util.List;

public class GalleryPageAdapter extends FragmentPagerAdapter {

    private List<AbsFragment> fragments;
    // 0 while no media picker is registered
    private int mediaPickerId = 0;

    public GalleryPageAdapter(Toolbar toolbar, GalleryActivity activity, FragmentManager fm) {
        super(fm);
        if (activity.getLaunchParams().isGetContent()){
            MediaDataManager mediaDataManager = MainApp.getInstance().getMediaDataManager();
            MediaDB.detectSupportRefocus(MainApp.getInstance());
            // A loaded group and the finished load both notify ChangeTracker, so observers refresh.
            mediaPickerId = mediaDataManager.enterMediaPicker(AppConfig.DEFAULT_BUCKET_ID, new MediaDataManager.PickerLoadCallback() {
                @Override
                public void onLoadDone(int refCount) {
                    // refCount is ignored here; only the fact that loading finished matters.
                    ChangeTracker.getInstance().notifyChangedAsync();
                }

                @Override
                public void onLoadGroup(int bucketId) {
                    ChangeTracker.getInstance().notifyChangedAsync();
                }
            });
        }
        AlbumFragment albumFragment = new AlbumFragment();
        albumFragment.setToolbar(toolbar);
        Bundle albumBundle = new Bundle();
        albumBundle.putInt("media-bucket-id", AppConfig.DEFAULT_BUCKET_ID);
        // The id is copied into the bundle at this moment, so the picker has to be entered above
        // first. On launches that are not get-content, both fragments receive 0.
        albumBundle.putInt("media-picker-id", mediaPickerId);
        albumFragment.setArguments(albumBundle);

        fragments = new ArrayList<>();
        fragments.add(albumFragment);

        AlbumSetFragment albumSetFragment = new AlbumSetFragment();
        albumSetFragment.setToolbar(toolbar);
        Bundle albumSetBundle = new Bundle();
        albumSetBundle.putInt("media-picker-id", mediaPickerId);
        albumSetBundle.putBoolean("is_other_albumlist_view", false);
        albumSetFragment.setArguments(albumSetBundle);

        fragments.add(albumSetFragment);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public AbsFragment getFragment(int position) {
        // An out-of-range position falls back to the album fragment instead of throwing. With two
        // pages, position 5 returns the first page.
        return position < fragments.size() ?
                fragments.get(position) : fragments.get(0);
    }

    @Override
    public int getCount() {
        // The constructor always fills fragments with two pages, so this returns 2 once
        // construction is done.
        return fragments != null ? fragments.size() : 0;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Delegates to PagerAdapter, which gives no title.
        return super.getPageTitle(position);
    }

    public void releasePicker() {
        // Zeroing the id after the exit turns later calls into no-ops, so the picker is never
        // exited twice.
        if (mediaPickerId != 0){
            MainApp.getInstance().getMediaDataManager().exitMediaPicker(mediaPickerId);
            mediaPickerId = 0;
        }
    }

}
