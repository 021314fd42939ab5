/*
 * Full-screen photo pager that zooms in from the opened item and zooms back out on exit. initData
 * first builds the ViewPager, adapter and zoom view. It then builds a ZoomController and a
 * PhotoUIModel/PhotoWindow pair from the fragment arguments, and finally attaches the page and
 * click listeners; each step uses objects made by the one before. The runBack flag, set by back or
 * destroy, stops a second exit, bar changes and pager clicks. Opening a burst view hides this
 * fragment and hands it the visibility hint, and the wallpaper menu item follows whether the first
 * reported item is a video.
 */
package com.transsion.aigallery.activities.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calbetor.imageviewer.VersatileImageView;
import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.activities.action.ActionHandler;
import com.transsion.aigallery.activities.action.AddToAlbumAction;
import com.transsion.aigallery.activities.action.BottomMenuItem;
import com.transsion.aigallery.activities.action.DeleteMenu;
import com.transsion.aigallery.activities.action.DetailsMenu;
import com.transsion.aigallery.activities.action.EditMenu;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.action.ReloadAction;
import com.transsion.aigallery.activities.action.SetModeMenu;
import com.transsion.aigallery.activities.action.ShareMenu;
import com.transsion.aigallery.activities.action.WallpaperMenu;
import com.transsion.aigallery.activities.adapter.PhotoPagerAdapter;
import com.transsion.aigallery.activities.model.PhotoUIModel;
import com.transsion.aigallery.activities.presenter.PhotoWindow;
import com.transsion.aigallery.activities.view.PhotoViewPager;
import com.transsion.aigallery.activities.view.ZoomEffectView;
import com.transsion.aigallery.activities.zoom.ZoomController;
import com.transsion.aigallery.activities.zoom.ZoomListener;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.BarUtils;
import com.transsion.aigallery.utils.ScreenUtils;
import com.transsion.movieplayer.MovieActivity;

import java.util.List;

@AbsFragment.LayoutId(layoutRes = R.layout.fragment_photo)
public class PhotoPagerFragment extends AbsFragment  {
    private static final String TAG = "PhotoPagerFragment";
    /**
     * Read from the "media_position" argument and handed to zoomIn; stays 0 when there are no
     * arguments and becomes -1 when only the key is missing.
     */
    private int mediaPosition;
    private PhotoViewPager viewPager;
    private PhotoPagerAdapter adapter;
    private PhotoWindow presenter;
    private ZoomListener zoomListener;
    /**
     * Set once an exit zoom starts, from onBackPressed or onDestroy; nothing in this class clears
     * it, and while it is set, bar changes, pager clicks and a second exit are skipped.
     */
    private boolean runBack;
    private ZoomEffectView zoomEffectView;
    /**
     * Set when the burst view opens and consumed by setupToolbar, which then shows the bar once.
     */
    private boolean returnFromBurst;
    private ZoomController animHelper;
    /**
     * True while the first item of the last reported list is a video; onCreateOptionsMenu reads it
     * to hide the wallpaper item.
     */
    private boolean wallpaperMenuHidden;




    @Override
    public void initData(Bundle savedInstance) {
        // Order matters: the presenter step needs the pager, adapter and zoom view made first, and
        // the listener step needs the presenter.
        initViewPager();
        initPresenter();
        initListeners();
    }

    @Override
    public void showDefaultBar() {
        toolbar.setTitle("");
        // Moves the toolbar fully above the screen by its height plus the status bar, e.g. a 56 px
        // toolbar under a 24 px status bar gets -80.
        int y = -(toolbar.getHeight() + BarUtils.getStatusBarHeight(activity));
        toolbar.setTranslationY(y);
        super.showDefaultBar();
    }


    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // The flag is cleared before showBar so later toolbar setups do not show the bar again.
        if (returnFromBurst) {
            returnFromBurst = false;
            showBar();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Null checks guard calls made before initData has created the presenter.
        if (presenter != null) {
            presenter.registerListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.unregisterListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Off-screen pages still attached are reloaded, then the adapter cache is refreshed with
        // the current position.
        int curPos = viewPager.getCurrentItem();
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewPager.getChildAt(i);
            if (child == null) {
                continue;
            }
            // Pages carry their position under tag_key_position; an untagged child is skipped.
            Integer pos = (Integer) child.getTag(R.id.tag_key_position);
            // only pages other than the current one are reset
            if (pos == null || pos == curPos) {
                continue;
            }
            View view = child.findViewById(R.id.versatile_image_view);
            if (view instanceof VersatileImageView) {
                ((VersatileImageView) view).reload();
            }
        }
        adapter.refreshCache(curPos);
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "<onDestroy()> isRunBack:" + runBack);
        // A destroy without a prior back press still starts a zoom-out, without a target position,
        // and marks the exit so onBackPressed cannot start another.
        if (!runBack) {
            runBack = true;
            applyBarFlags(42);
            animHelper.requestZoomOut();
        }
        if (activity instanceof GalleryActivity) {
            // Only a GalleryActivity host is switched back to portrait, after a 100 ms delay.
            ScreenUtils.setPortraitDelayed(activity, 100L);
        }
        super.onDestroy();
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean isAnimIng = animHelper.isZooming();
        Log.d(TAG, "<onBackPressed()> isAnimIng:" + isAnimIng + "  isRunBack:" + runBack);
        // Ignored while a zoom runs or an exit has begun, so repeated presses start at most one
        // zoom-out.
        if (!isAnimIng && !runBack) {
            runBack = true;
            applyBarFlags(42);
            // initDataManager gives the position to zoom back to, or -1 when there is none, which
            // falls back to requestZoomOut without a target.
            int position = presenter.initDataManager();
            if (position != -1) {
                animHelper.zoomOut(position);
            } else {
                animHelper.requestZoomOut();
            }

        }
        // Reports whether a zoom is running after this call: true while the exit animation plays,
        // false if none started.
        return animHelper.isZooming();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setAdapter rebuilds the pages for the new configuration and resets the current page, so
        // the position is saved first and restored without a scroll animation.
        int position = viewPager.getCurrentItem();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (presenter != null) {
            presenter.onActivityResult(requestCode,resultCode,data);
        }
    }

    private void initViewPager() {
        assert getContext() != null;
        viewPager = (PhotoViewPager) findView(R.id.view_pager);
        // Keeps two pages on each side of the current one attached; onStop walks these children to
        // reset the off-screen ones.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.photo_viewer_horizon_gap));
        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        zoomEffectView = (ZoomEffectView) findView(R.id.ze_view);
    }


    private void initPresenter() {
        int bucketId = 0, indexId = -1;
        Bundle args = getArguments();
        if (args != null) {
            bucketId = args.getInt("media-bucket-id", 0);
            indexId = args.getInt("media-index-id", -1);
            pickerId = args.getInt("media-picker-id", 0);
            mediaPosition = args.getInt("media_position", -1);
        }
        // The listener is passed by value here, so setZoomListener must be called before
        // initData to reach the zoom controller.
        animHelper = new ZoomController(viewPager, zoomEffectView, activity);
        animHelper.setListener(zoomListener);
        // The entry zoom starts here; resumeAnimationAt later tells the controller when the opened
        // page's layout is ready.
        animHelper.zoomIn(mediaPosition);
        // The PhotoUIModel constructor registers its system UI listener through
        // setSystemUiListener, which does nothing if activity is still null.
        dataModel = new FragmentActionHost.Builder()
                .withFragment(this)
                .withBucketId(bucketId)
                .withIndexId((long) indexId)
                .withConfig(actionConfig)
                .withFlags(pickerId)
                .create(PhotoUIModel.class);

        presenter = new PhotoWindow();
        // The presenter gets the model as its view and the adapter as its item callback before its
        // onResume is called.
        presenter.setView((PhotoUIModel) dataModel);
        presenter.setItemsCallback(adapter);
        presenter.onResume();
    }

    private void initListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selected page is also reported to zoomListener, so the zoom-out target
                // follows the current page.
                presenter.selectItem(position);
                if (zoomListener != null) {
                    zoomListener.onZoomOutStarted(presenter.initDataManager());
                }
            }

        });
        adapter.setViewerListener(new PhotoPagerAdapter.MarkClickListener() {
            @Override
            public void onMarkClick(MediaItem mediaItem, View view) {
                switch (view.getId()) {
                    // The mark icon is routed to the presenter with the clicked item and view.
                    case R.id.iv_mark:
                        presenter.onItemAction(mediaItem, view);
                        break;
                    case R.id.ll_burst:
                        returnFromBurst = true;
                        Log.d(TAG, "<onClickPagerExtension()> id: ll_burst");
                        applyBarFlags(42);
                        // The burst fragment is added over fl_flag while this one is hidden, and
                        // the "photo" back-stack entry lets back return here.
                        BurstFragmentC fragment = new BurstFragmentC().setCallback(dataModel).setPhotoItem(mediaItem);
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_flag, fragment)
                                .hide(PhotoPagerFragment.this).addToBackStack("photo").commit();
                        // Moving the visibility hint and menu to the burst fragment makes showBar
                        // and hideBar ignore calls while it is shown.
                        setUserVisibleHint(false);
                        setMenuVisibility(false);
                        fragment.setUserVisibleHint(true);
                        fragment.setMenuVisibility(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPagerClick(View view) {
                // Taps are dropped once the exit zoom has started.
                if (!runBack) {
                    presenter.onButtonClick(view);
                }
            }
        });
        adapter.setDoneListener(this::resumeAnimationAt);
    }

    /**
     * Called by the adapter when a page is done; only the page whose index equals the opened
     * item's index id marks the layout as ready.
     */
    private void resumeAnimationAt(int index) {
        if (dataModel.getIndexId() == index) {
            animHelper.setLayoutReady(true);
        }
    }


    @Override
    public void registerActions(ArrayMap<Integer, ActionHandler> actions) {
        // Home, wallpaper and details are always registered; slide mode and add-to-album are left
        // out for a view action on a non-media URI, matching the items onCreateOptionsMenu hides.
        actions.put(android.R.id.home, new ReloadAction(dataModel));
        actions.put(R.id.menu_setting_wallpaper, new WallpaperMenu(dataModel));
        actions.put(R.id.menu_photo_info, new DetailsMenu(dataModel));
        if (actionConfig.isViewAction() && !actionConfig.isMediaUri()) {
            return;
        }
        actions.put(R.id.menu_play_slide, new SetModeMenu(dataModel));
        actions.put(R.id.menu_add_to_album, new AddToAlbumAction(dataModel).setRequireEnabled(false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.album_photo_menu, menu);
        if (actionConfig.isViewAction() && !actionConfig.isMediaUri()) {
            MenuItem item = menu.findItem(R.id.menu_add_to_album);
            if (item != null) {
                item.setVisible(false);
            }
            // no play slide
            item = menu.findItem(R.id.menu_play_slide);
            if (item != null) {
                item.setVisible(false);
            }
        }
        if (wallpaperMenuHidden) {
            MenuItem item = menu.findItem(R.id.menu_setting_wallpaper);
            if (item != null) {
                item.setVisible(false);
            }
        }
        // Add-to-album is also hidden when the data manager lists zero or one albums, e.g. a size
        // of 1 hides it.
        if (MainApp.getInstance().getDataManager().getAlbumList((MediaItem.MediaItemFilter) null).size() <= 1) {
            MenuItem item = menu.findItem(R.id.menu_add_to_album);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public void notifyItemsChanged(List<MediaItem> list) {
        super.notifyItemsChanged(list);
        // A null or empty list leaves the menu state as it was.
        if (list == null || list.size() <= 0) {
            return;
        }
        // Only the first item decides, and the options menu is rebuilt only when the flag actually
        // changes.
        if (list.get(0).isVideo()) {
            if (!wallpaperMenuHidden) {
                wallpaperMenuHidden = true;
                activity.invalidateOptionsMenu();
            }
        } else {
            if (wallpaperMenuHidden) {
                wallpaperMenuHidden = false;
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean addMenuItems(List<BottomMenuItem> addItems) {
        addItems.add(new ShareMenu(dataModel));
        // Share is always offered; edit and delete are added only outside a view action on a
        // non-media URI, and the result is always true.
        if (actionConfig.isViewAction() && !actionConfig.isMediaUri()) {
            return true;
        }
        addItems.add(new EditMenu(dataModel));
        addItems.add(new DeleteMenu(dataModel));

        return true;
    }

    public void updateTitle(String title){
        toolbar.setTitle(title);
    }

    public void setCurrentPage(int position) {
        // false jumps straight to the page without a smooth scroll.
        viewPager.setCurrentItem(position, false);
    }

    public void setSystemUiListener(View.OnSystemUiVisibilityChangeListener uiVisibilityListener) {
        if (activity != null) {
            // Registers on the window's decor view; with no activity attached the call does
            // nothing.
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
        }
    }

    public void startAutoScroll(int duration) {
        viewPager.startAutoScroll(duration);
    }

    public void stopAutoScroll() {
        viewPager.stopAutoScroll();
    }

    @Override
    public void refreshSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void showBar() {
        Log.d(TAG, "<showBar()> UserVisibleHint()" + getUserVisibleHint() + "   isRunBack:" + runBack);
        // Skipped while another fragment holds the visibility hint, such as the burst view, or
        // once the exit has begun.
        if (getUserVisibleHint() && !runBack) {
            applyBarBackground(false);
            applyBarFlags(22);
        }

    }

    @Override
    public void hideBar() {
        Log.d(TAG, "<hideBar()> UserVisibleHint()" + getUserVisibleHint() + "   isRunBack:" + runBack);
        if (getUserVisibleHint() && !runBack) {
            applyBarBackground(true);
            applyBarFlags(41);
        }
    }

    private void applyBarBackground(boolean dark) {
        // Shown bars put the primary color behind the pager; hidden bars use opaque black.
        int bk = dark ? 0xFF000000 : getResources().getColor(R.color.colorPrimary);
        viewPager.setBackgroundColor(bk);
    }

    public void playVideo(MediaItem mediaItem) {
        Uri uri = mediaItem.getContentUri();
        String mime = mediaItem.getMimeType();
        new MovieActivity.Builder(getActivity()).setData(uri, mime).start();
    }

    public void launchRefocus(MediaItem mediaItem) {
        try {
            Intent intent = new Intent("com.mediatek.refocus.action.REFOCUS");
            intent.setDataAndType(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + mediaItem.getMediaId()), "image/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 8 goes to the activity; a failure, such as no activity handling the
            // action, is only logged.
            activity.startActivityForResult(intent, 8);
        } catch (Exception e) {
            Log.d(TAG, "<launchRefocusActivity> launchRefocusActivity fail", e);
        }
    }

    public void setZoomListener(ZoomListener listener) {
        // onPageSelected reads this field on every call, so a value set later still reaches page
        // events.
        zoomListener = listener;
    }
}
