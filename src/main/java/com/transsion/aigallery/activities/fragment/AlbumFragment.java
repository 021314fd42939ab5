/*
 * Shows one album's media in a grid whose span count follows orientation, and serves as the view
 * side of an AlbumPresenter. initData reads the arguments, builds the RecyclerView and adapter,
 * builds an AlbumUIModel around this fragment for the presenter, then wires clicks and the zoom
 * transition provider. The presenter's listener is registered only while the fragment is resumed.
 * In get-content (picker) mode the menus and empty-view shortcuts are hidden, back presses first
 * pop this fragment manager's back stack, and a picked item is returned as the activity result.
 * Its public methods show the empty state, open the photo pager or movie player, return picks and
 * show add-to-album progress.
 */
package com.transsion.aigallery.activities.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.view.WindowCallbackWrapper;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.activities.action.ActionHandler;
import com.transsion.aigallery.activities.action.AddToAlbumAction;
import com.transsion.aigallery.activities.action.BottomMenuItem;
import com.transsion.aigallery.activities.action.DeleteMenu;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.action.LauncherAction;
import com.transsion.aigallery.activities.action.PuzzleMenu;
import com.transsion.aigallery.activities.action.PuzzlePickMenu;
import com.transsion.aigallery.activities.action.ReloadAction;
import com.transsion.aigallery.activities.action.SelectAlbumAction;
import com.transsion.aigallery.activities.action.SelectMenu;
import com.transsion.aigallery.activities.action.ShareMenu;
import com.transsion.aigallery.activities.action.XShareMenu;
import com.transsion.aigallery.activities.adapter.AbsAdapter;
import com.transsion.aigallery.activities.adapter.AlbumAdapter;
import com.transsion.aigallery.activities.dialog.ProgressDialogFragment;
import com.transsion.aigallery.activities.model.AlbumUIModel;
import com.transsion.aigallery.activities.presenter.AlbumPresenter;
import com.transsion.aigallery.activities.presenter.BasePresenter;
import com.transsion.aigallery.activities.zoom.ZoomEffect;
import com.transsion.aigallery.activities.zoom.ZoomListener;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.utils.CameraUtils;
import com.transsion.movieplayer.MovieActivity;

import java.util.List;

/**
 * Shows the media of one album in a grid.
 */

@AbsFragment.LayoutId(layoutRes = R.layout.fragment_album)
public class AlbumFragment extends AbsFragment {
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private GridLayoutManager layoutManager;
    private AlbumPresenter presenter;
    /**
     * Built in setupListeners and given to each PhotoPagerFragment so it can zoom between a grid
     * cell and the pager.
     */
    private ZoomListener transitionProvider;
    private boolean isUserAlbum;

    /**
     * From the arguments, default 0; showEmptyView compares it with the camera bucket.
     */
    private int bucketId = 0;
    /**
     * Last value given to showEmptyView; onPrepareOptionsMenu hides the select item while true.
     */
    private boolean isEmpty = false;
    /**
     * Non-null only in get-content mode, where the window callback is wrapped; onDestroy puts it
     * back.
     */
    private Window.Callback originalCallback;

    private BasePresenter.ItemsCallback dataListener = new BasePresenter.ItemsCallback() {
        @Override
        public void onItemsLoaded(List<AlbumItem> items) {
            // Loaded items go to the adapter; a GalleryActivity host also drops its splash at this
            // point.
            adapter.onItemsLoaded(items);
            if (getActivity() instanceof GalleryActivity) {
                ((GalleryActivity) getActivity()).hideSplash();
            }
        }
    };

    @Override
    public void initData(Bundle savedBundle) {
        // Arguments come first because bucketId and pickerId go into the model; setupListeners
        // needs both the adapter and the presenter.
        readArguments();
        setupRecyclerView();
        setupPresenter();
        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // The presenter listens only between onResume and onPause.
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
    public void onDestroy() {
        if (originalCallback != null) {
            // Restores the callback so the window does not keep the wrapper that holds this
            // fragment's FragmentManager.
            activity.getWindow().setCallback(originalCallback);
        }
        if (presenter != null) {
            presenter.onStop();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Span count moves between 4 and 6; the full rebind redraws the cells at the new width.
        layoutManager.setSpanCount(computeSpanCount());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Refresh selection only with Picker is enabled
            if (actionConfig != null && actionConfig.isGetContent()) {
                refreshSelection();
            }
        }
    }

    /**
     * setup the recyclerView, and bind adapter to recyclerView.
     */
    private void setupRecyclerView() {
        assert (getContext() != null);

        recyclerView = findView(R.id.rv_album);
        adapter = new AlbumAdapter();
        // Stable ids let the grid keep items matched to their holders across full data changes.
        adapter.setHasStableIds(true);
        layoutManager = new GridLayoutManager(getContext(), computeSpanCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take a whole row, e.g. span 4 in portrait, while media cells take 1.
                return adapter.isHeaderItem(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.addItemDecoration(new AlbumAdapter.AlbumItemDecorator(getContext(), R.dimen.album_picture_gap));
        recyclerView.setItemViewCacheSize(4);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so data changes redraw without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        adapter.setPickerConfig(actionConfig);
    }

    /**
     * read the value of "Bundle" to determine the bucketId, Picker flag.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys leave bucket 0, picker id 0 and a non-user album.
            bucketId = bundle.getInt("media-bucket-id", 0);
            pickerId = bundle.getInt("media-picker-id", 0);
            isUserAlbum = bundle.getBoolean("media-album-is-user", false);
        }
    }

    /**
     *  mode-view-presenter module.
     */
    private void setupPresenter() {
        // The picker id is passed as the model's flags; create must return an AlbumUIModel, as the
        // cast below assumes.
        dataModel = new FragmentActionHost.Builder()
                .withFragment(this)
                .withBucketId(bucketId)
                .withConfig(this.actionConfig)
                .withFlags(pickerId)
                .create(AlbumUIModel.class);

        presenter = new AlbumPresenter();
        presenter.setView((AlbumUIModel) dataModel);
        presenter.setItemsCallback(dataListener);
        // Starts the presenter during view setup; listener registration happens separately in
        // onResume.
        presenter.onResume();
    }

    /**
     * register the event listener to adapter.
     */
    private void setupListeners() {
        adapter.setItemClickListener(new AbsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                presenter.onItemClick(position);
            }

            @Override
            public void onItemLongClick(int position) {
                presenter.onItemLongClick(position);
            }
        });

        if (actionConfig.isGetContent()) {
            // The manager is captured once here and used for every later back key.
            FragmentManager sfm = getFragmentManager();
            originalCallback = activity.getWindow().getCallback();
            activity.getWindow().setCallback(new WindowCallbackWrapper(originalCallback) {

                @SuppressLint("RestrictedApi")
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    int keyCode = event.getKeyCode();
                    int action = event.getAction();
                    // On back-key release with a non-empty back stack, the top entry is popped at
                    // once and the event consumed; otherwise the original callback handles it.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (action == KeyEvent.ACTION_UP)) {
                        if (sfm != null && sfm.getBackStackEntryCount() > 0) {
                            sfm.popBackStackImmediate();
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                }
            });
        }

        transitionProvider = new ZoomListener() {
            @Override
            public ZoomEffect getZoomEffect(int position) {
                // Returns null when the cell is off screen or its drawable gives no bitmap, so
                // there is no zoom effect.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof AlbumAdapter.MediaHolder) {
                    Drawable drawable = ((AlbumAdapter.MediaHolder) holder).picture.getDrawable();
                    Bitmap bitmap = null;
                    if (drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    } else if (drawable instanceof GifDrawable) {
                        bitmap = ((GifDrawable) drawable).getFirstFrame();
                    }

                    if (bitmap != null) {
                        final Rect src = new Rect();
                        final Rect dest = new Rect();
                        ZoomEffect effect = new ZoomEffect();

                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Item positions are relative to the list, so toolbar top and height are
                        // added to place the destination below the toolbar.
                        int top = holder.itemView.getTop() + toolbar.getHeight() + toolbar.getTop();
                        int left = holder.itemView.getLeft();
                        int right = holder.itemView.getWidth() + left;
                        int bottom = holder.itemView.getHeight() + top;

                        // Crops a centered square from the bitmap, e.g. 400x300 gives gap 50 and
                        // src (50,0,350,300); 300x400 gives (0,50,300,350).
                        if (width > height) {
                            int gap = (width - height) >> 1;
                            src.set(gap, 0, height + gap, height);
                        } else {
                            int gap = (height - width) >> 1;
                            src.set(0, gap, width, width + gap);
                        }
                        dest.set(left, top, right, bottom);
                        effect.setBitmap(bitmap);
                        effect.setSrcRect(src);
                        effect.setDestRect(dest);
                        return effect;
                    }
                }
                return null;
            }

            @Override
            public void onZoomOutStarted(int position) {
                // Scrolling first makes the target cell exist, so getZoomEffect can find its
                // holder for the zoom-out.
                recyclerView.scrollToPosition(position);
            }

            @Override
            public void onZoomOutRequested() {
                // The grid becomes visible again before zooming out to it.
                contentView.setAlpha(1f);
            }

            @Override
            public void onZoomInFinished() {
                // The grid is hidden once the pager covers it, and any open overflow menu is
                // closed.
                contentView.setAlpha(0);
                if (toolbar.isOverflowMenuShowing()) {
                    toolbar.hideOverflowMenu();
                }
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so picker mode shows no items; "add picture" is visible only for user
        // albums.
        menu.clear();
        if (!actionConfig.isGetContent()) {
            inflater.inflate(R.menu.album_menu, menu);
            menu.findItem(R.id.menu_add_picture).setVisible(isUserAlbum);
        }
    }

    @Override
    public void registerActions(ArrayMap<Integer, ActionHandler> map) {
        super.registerActions(map);
        // Home reloads in every mode; the other handlers exist only outside picker mode, matching
        // the inflated menu.
        map.put(android.R.id.home, new ReloadAction(dataModel));

        if (!actionConfig.isGetContent()) {
            map.put(R.id.menu_add_picture, new SelectAlbumAction(dataModel));
            map.put(R.id.menu_select, new SelectMenu(dataModel));
            map.put(R.id.menu_xshare, new XShareMenu(dataModel));
            map.put(R.id.menu_clean, new LauncherAction(dataModel));
            map.put(R.id.menu_puzzle, new PuzzlePickMenu(dataModel));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The xshare item is hidden when isXShareMissing reports true; select is hidden while the
        // album is empty.
        boolean invisible = XShareMenu.isXShareMissing(activity);
        if (invisible) {
            MenuItem item = menu.findItem(R.id.menu_xshare);
            if (item != null) {
                item.setVisible(false);
            }
        }

        MenuItem item = menu.findItem(R.id.menu_select);
        if (item != null) {
            item.setVisible(!isEmpty);
        }
    }

    //---------------------------------------BottomMenuPopup------------------------------------------
    //List<BottomMenuItem> add bottom menu popup items
    @Override
    public boolean addMenuItems(List<BottomMenuItem> list) {
        // Items are added in this order: add to album, share, puzzle, delete.
        list.add(new AddToAlbumAction(dataModel));
        list.add(new ShareMenu(dataModel));
        list.add(new PuzzleMenu(dataModel));
        list.add(new DeleteMenu(dataModel));
        return true;
    }

    public void setTitle(String title) {
        // A host-supplied toolbar keeps its own title.
        if (!toolbarAttached) {
            toolbar.setTitle(title);
        }
    }

    /**
     * if the mode been changed, and the flag Popup showed,then need display the Gap,so need transfer true.
     * if the mode been changed, but the flag Popup not showed,then need not display the Gap,so need transfer false.
     */
    @Override
    public void refreshSelection() {
        if (actionPopup != null) {
            // Cell gaps are shown only while the bottom popup is showing.
            adapter.setShowGap(actionPopup.isShowing());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    //only update one item ui
    public void updateAdapterState(int position) {
        if (adapter != null) {
            // Notifies a single position instead of rebinding the whole grid.
            adapter.notifyHeaderChanged(position);
        }
    }

    /* Sets up adapter's mode. */
    public void setAdapterSelectable(boolean selectable) {
        adapter.setSelectMode(selectable);
    }

    public void showEmptyView(boolean isEmpty, int albumType) {
        // Stored for onPrepareOptionsMenu; the grid and the empty layout are swapped.
        this.isEmpty = isEmpty;
        View layoutEmpty = findView(R.id.layout_empty);
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);

            View takeCamera = layoutEmpty.findViewById(R.id.tv_go_camera);
            View addPhoto = layoutEmpty.findViewById(R.id.tv_add_photo);

            // Outside the camera bucket, "add photo" is shown only for album types 0 or 1. In the camera
            // bucket, only the camera shortcut gets a click handler.
            if (bucketId != AppConfig.CAMERA_BUCKET_ID) {
                takeCamera.setVisibility(View.GONE);
                if (albumType == 0 || albumType == 1) {
                    addPhoto.setVisibility(View.VISIBLE);
                    addPhoto.setOnClickListener(this::onAddPhotoClick);
                } else {
                    addPhoto.setVisibility(View.GONE);
                }
            } else {
                addPhoto.setVisibility(View.GONE);
                takeCamera.setOnClickListener(this::onCameraClick);
            }

            // Get-content mode hides both shortcuts, whatever the bucket or album type.
            if (actionConfig.isGetContent()) {
                addPhoto.setVisibility(View.GONE);
                takeCamera.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
        }
    }

    private void onAddPhotoClick(View view) {
        // Made unclickable so repeated taps cannot start several pickers; request code 10 returns
        // through onActivityResult to the presenter.
        view.setClickable(false);
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.setAction("action_add_photo_to_album");
        startActivityForResult(intent, 10);
    }

    private void onCameraClick(View view) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // Targets the package returned by CameraUtils.getCameraPackage; if no activity matches,
        // the exception is only logged.
        intent.setPackage(CameraUtils.getCameraPackage());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*
     * Opens PhotoPager with given argument and adds it to FragmentManager's back stack.
     *
     * @see PhotoPagerFragment
     */
    public void openPhotoPager(Bundle photoPagerArgs) {
        assert (getContext() != null);

        // Only a visible album opens the pager. It is added over fl_flag on the "photo" back-stack
        // entry, and visibility and menu move to it so its menu takes over.
        if (getUserVisibleHint()) {
            PhotoPagerFragment pager = new PhotoPagerFragment();
            pager.setArguments(photoPagerArgs);
            pager.setZoomListener(transitionProvider);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_flag, pager)
                    .addToBackStack("photo")
                    .commitAllowingStateLoss();

            setUserVisibleHint(false);
            setMenuVisibility(false);
            pager.setUserVisibleHint(true);
            pager.setMenuVisibility(true);
        }
    }

    public void openMovie(Intent intent) {
        assert (getContext() != null);
        // The caller's intent extras and data are kept; only the target class is set.
        intent.setClass(getContext(), MovieActivity.class);
        startActivity(intent);
    }

    public void returnPickedItem(MediaItem item) {
        // The content URI is the result data, with read permission granted to the caller.
        Intent intent = new Intent(null, item.getContentUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    public void returnItemResult(MediaItem item) {
        // A GalleryActivity host gets RESULT_OK; any other host gets result code 999. Both carry
        // the URI with read permission.
        if (getActivity() instanceof GalleryActivity) {
            Intent intent = new Intent(null, item.getContentUri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            Intent intent = new Intent()
                    .setData(item.getContentUri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.setResult(999, intent);
            activity.finish();
        }
    }

    public void showAddProgress(int max) {
        // Not cancelable, so it stays until dismissProgress; max is the number of items to add.
        ProgressDialogFragment.newInstance()
                .setTitle(getString(R.string.str_add_to_album))
                .setMax(max)
                .setCancelable(false, null)
                .showNowSafely(getFragmentManager());
    }

    public void showProgress(int progress) {
        FragmentManager fmr = getFragmentManager();
        // A detached fragment has no manager, so the update is skipped.
        if (fmr != null) {
            ProgressDialogFragment.updateProgress(fmr, progress);
        }
    }

    public void dismissProgress() {
        if (getFragmentManager() != null) {
            ProgressDialogFragment.dismissDialog(getFragmentManager());
        }
    }

    public void showToast(int msgId, Object... args) {
        Toast.makeText(getActivity(), getString(msgId, args), Toast.LENGTH_SHORT).show();
    }

    /**
     * return the span count of adapt for different orientation.
     */
    private int computeSpanCount() {
        // Portrait gives 4 columns; landscape or undefined orientation gives 6.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                ? 4 : 6;
    }
}
