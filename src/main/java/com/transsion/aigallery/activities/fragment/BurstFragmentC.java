/*
 * Lets the user choose which photos of a burst cluster to keep, using a full-size ViewPager and a
 * horizontal thumbnail strip that share one selection set and are kept in step. Scrolling the
 * strip moves the pager to the thumbnail under the screen centre and snaps that thumbnail to the
 * centre; selecting a page scrolls the strip by the distance between thumbnail centres. The save
 * button asks for confirmation, then passes the selection to the data manager's cluster burst
 * editing, shows progress and goes back when done. setCallback and setPhotoItem must be called
 * before the view is created, since creating the view reads the photo's cluster and saving uses
 * the callback.
 */
package com.transsion.aigallery.activities.fragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calbetor.imageviewer.cache.BitmapLoader;
import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.adapter.BurstPagerAdapter;
import com.transsion.aigallery.activities.adapter.BurstSetAdapter;
import com.transsion.aigallery.activities.dialog.ConfirmDialogFragment;
import com.transsion.aigallery.activities.dialog.ProgressDialogFragment;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.BarUtils;

import java.util.HashSet;
import java.util.Set;

public class BurstFragmentC extends Fragment implements BackKeyListener {

    private View rootView;
    private ViewPager viewPager;
    private BurstPagerAdapter pagerAdapter;

    private RecyclerView thumbnailList;
    private BurstSetAdapter thumbnailAdapter;
    private LinearLayoutManager layoutManager;

    private ViewGroup barContainer;
    private TextView titleText;
    private Button saveButton;

    private MediaItem photoItem;
    private FragmentActionHost callback;

    /**
     * The same set is handed to both adapters in bindAdapters; onItemChanged refreshes the
     * thumbnail and the save button after the pager reports a change.
     */
    private Set<MediaItem> selectedPhotos = new HashSet<>();
    /**
     * True while the ViewPager is dragging or settling; onScrolled then leaves the pager alone, so
     * the strip scroll started by onPageSelected does not push the pager back.
     */
    private boolean isPageScrolling = false;
    /**
     * Thumbnail size from the adapter, used as the width of one strip slot when mapping scroll
     * offsets to page indexes; it must be positive because the listeners divide by it.
     */
    private int pageWidthUnits;

    public BurstFragmentC setCallback(FragmentActionHost callback) {
        this.callback = callback;
        return this;
    }

    public BurstFragmentC setPhotoItem(MediaItem photoItem) {
        this.photoItem = photoItem;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                                @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_c_burst, container, false);
        initViews();
        bindAdapters();
        setupListeners();
        return rootView;
    }

    private void initViews() {
        // With a container passed to inflate, the root gets layout params of that container's
        // type, so this cast requires a FrameLayout container; the bottom margin then clears the
        // navigation bar.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        params.bottomMargin = BarUtils.getNavigationBarHeight(getActivity());

        viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.burst_viewer_horizon_gap));
        pagerAdapter = new BurstPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        thumbnailList = rootView.findViewById(R.id.rv_burst);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        thumbnailAdapter = new BurstSetAdapter();
        pageWidthUnits = thumbnailAdapter.getThumbnailSize();
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.addItemDecoration(new BurstSetAdapter.BurstItemDecoration());

        barContainer = rootView.findViewById(R.id.rl_bar);
        titleText = rootView.findViewById(R.id.tv_title);
        saveButton = rootView.findViewById(R.id.bt_save);

        // Runs before anything is selected, so the button starts disabled at half opacity.
        updateSaveState();

        setupPlaceholder();
        applyTopMargin();
    }

    private void bindAdapters() {
        // Both adapters get the same cluster list and the same selection set, so their positions
        // line up one to one.
        pagerAdapter.setData(photoItem.getCluster(), selectedPhotos);
        thumbnailAdapter.setData(photoItem.getCluster(), selectedPhotos);
    }

    public void setupListeners() {
        thumbnailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Snap so that the nearest thumbnail ends up centered
                    int offset = computeScrollOffset();
                    // Worked example with pageWidthUnits 100 and offset 880: 800 + 50 - 880 = -30,
                    // so the strip scrolls 30 px back and the centre lands at 850, the middle of
                    // slot 8.
                    int alignShift = (offset / pageWidthUnits) * pageWidthUnits
                            + (pageWidthUnits >> 1) - offset;
                    thumbnailList.smoothScrollBy(alignShift, 0);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int offset = computeScrollOffset();
                // Offset 880 with slots of 100 gives page 8; the pager jumps there without
                // animation, unless the pager itself is mid-scroll.
                int aboutPage = offset / pageWidthUnits;
                if (aboutPage != viewPager.getCurrentItem() && !isPageScrolling) {
                    viewPager.setCurrentItem(aboutPage, false);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The strip's current slot is worked out as in onScrolled; when it differs from
                // the selected page and both thumbnails are laid out, the strip scrolls by the gap
                // between their centres, otherwise it stays put.
                int currentPage = computeScrollOffset() / pageWidthUnits;
                if (currentPage != position) {
                    View currentView = layoutManager.findViewByPosition(currentPage);
                    View targetView = layoutManager.findViewByPosition(position);
                    if (null != currentView && null != targetView) {
                        int currentCenterVal = (currentView.getLeft() + currentView.getRight()) >> 1;
                        int moveVal = ((targetView.getLeft() + targetView.getRight()) >> 1) - currentCenterVal;
                        thumbnailList.smoothScrollBy(moveVal, 0);
                    }
                }
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any non-idle state, dragging or settling, counts as scrolling.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    isPageScrolling = false;
                } else {
                    isPageScrolling = true;
                }
            }
        });

        // A thumbnail tap animates the pager to that page; onPageSelected then brings the strip
        // along.
        thumbnailAdapter.setItemClickListener(position -> scrollToPage(position));
        // The pager reports a position whose selection changed; that thumbnail is redrawn and the
        // save state recomputed.
        pagerAdapter.setItemClickListener(this::onItemChanged);

        rootView.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    private void scrollToPage(int position) {
        viewPager.setCurrentItem(position, true);
    }

    private void onItemChanged(int position) {
        thumbnailAdapter.notifyItemChanged(position);
        updateSaveState();
    }

    private void onBackClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void onSaveClick(View view) {
        showDeleteConfirm();
    }

    private void updateSaveState() {
        int selectedCount = selectedPhotos.size();
        // With zero selected photos the button is disabled and half transparent; either way the
        // title shows the count through select_best_photo.
        if (selectedCount <= 0) {
            saveButton.setAlpha(0.5F);
            saveButton.setEnabled(false);
            titleText.setText(getString(R.string.select_best_photo, selectedCount));
        } else {
            saveButton.setAlpha(1.0F);
            saveButton.setEnabled(true);
            titleText.setText(getString(R.string.select_best_photo, selectedCount));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, whatever the state of the screen.
        return false;
    }

    /**
     * Returns the strip's content x-coordinate under the screen centre: the slots before the first
     * visible one, plus half the display width, minus that first child's left edge. E.g. first
     * visible position 3, child width 100, left -40, display 1080 wide: 300 + 540 + 40 = 880.
     * Every thumbnail is taken to be as wide as that first child; with no child laid out it
     * returns 0.
     */
    private int computeScrollOffset() {
        int position = layoutManager.findFirstVisibleItemPosition();
        View childView = layoutManager.findViewByPosition(position);
        if (null == childView) {
            return 0;
        }
        return position * childView.getWidth()
                + (getResources().getDisplayMetrics().widthPixels >> 1)
                - childView.getLeft();
    }

    private void setupPlaceholder() {
    }

    private void applyTopMargin() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ViewGroup.MarginLayoutParams marginLayoutParams
                    = (ViewGroup.MarginLayoutParams) barContainer.getLayoutParams();
            // The title bar is pushed below the status bar; this is skipped when the fragment has
            // no activity.
            marginLayoutParams.setMargins(0, BarUtils.getStatusBarHeight(activity), 0, 0);
            barContainer.setLayoutParams(marginLayoutParams);
        }
    }

    private void showDeleteConfirm() {
        // Holds every selected item keyed by media id; this is the map later handed to
        // startClusterBurstEditing.
        SparseArray<MediaItem> removedItems = new SparseArray<>();
        int firstId = -1;
        for (MediaItem mediaItem : selectedPhotos) {
            // Only the first item the HashSet yields, in no set order, is passed to
            // BitmapLoader.loadUri and has its id recorded; firstId stays -1 if the set is empty.
            if (firstId == -1) {
                String path = "file://" + mediaItem.getFilePath();
                Uri uri = Uri.parse(path);
                BitmapLoader.loadUri(uri);
                firstId = mediaItem.getMediaId();
            }
            removedItems.put(mediaItem.getMediaId(), mediaItem);
        }
        // The callback's index id is set before the dialog appears, so it is set even if the user
        // never confirms.
        callback.setIndexId((long) firstId);
        // Saving starts only when the confirm button is pressed; the dialog lives in the child
        // fragment manager, like the progress dialog that follows.
        ConfirmDialogFragment.create()
                .setMessage(getString(R.string.delete_unselected_photo_message))
                .setConfirmListener((dialog, which) -> saveSelectedPhotos(removedItems, dialog, which))
                .showSafely(getChildFragmentManager());
    }

    private void saveSelectedPhotos(SparseArray<MediaItem> removedItems,
                                    DialogInterface dialog, int which) {
        // The data manager drives the save through this callback: onPrepare opens the progress
        // dialog, each rename or delete advances it, and onDone closes it.
        MainApp.getInstance().getDataManager().startClusterBurstEditing(callback.getAlbum(), photoItem,
                removedItems, new MediaDataManager.ClusterBurstEditCallback() {

            @Override
            public void onPrepare(int total) {
                ProgressDialogFragment.newInstance()
                        .setTitle(getString(R.string.burst_save))
                        .setMax(total)
                        .setCancelable(false, null)
                        .showSafely(getChildFragmentManager());
            }

            @Override
            public void onItemRenamed(int albumId, int index, int total) {
                // index + 1 is shown, so the step at index 0 displays 1 of total.
                ProgressDialogFragment.updateProgress(
                        getChildFragmentManager(), index + 1);
            }

            @Override
            public void onItemDeleted(int albumId, int index, int total) {
                ProgressDialogFragment.updateProgress(
                        getChildFragmentManager(), index + 1);
            }

            @Override
            public void onDone(int total, int failedCount) {
                ProgressDialogFragment.dismissDialog(getChildFragmentManager());
                // The back press is posted on saveButton 300 ms after the dialog is dismissed, and
                // is skipped if the fragment has lost its activity by then.
                saveButton.postDelayed(() -> onDismiss(), 300L);
            }

            private void onDismiss() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

}
