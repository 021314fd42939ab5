/*
 * Presenter for the single-photo pager. Entering opens a media cluster for the view's bucket or
 * URI, first appending the item named by the config's index id in jigsaw mode; loader callbacks
 * preload that item for view actions and refresh data. Each refresh finds the item whose media id
 * matches the view's index id and pushes it, as the one selected item, to the title, pager
 * position and view. Paging and edit results update that index id, and exit releases the cluster.
 */
package com.transsion.aigallery.activities.presenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.calbetor.imageviewer.cache.BitmapLoader;
import com.transsion.aigallery.activities.action.ActionConfig;
import com.transsion.aigallery.activities.model.PhotoUIModel;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaCluster;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.ArrayList;
import java.util.List;

public class PhotoWindow extends BasePresenter<PhotoUIModel> {
    private MediaCluster loader;

    private List<AlbumItem> clusters = new ArrayList<>(1);
    private List<MediaItem> items = new ArrayList<>();
    /**
     * Position of the current item in items; it keeps its earlier value when no id matches on
     * refresh.
     */
    private int index;
    /**
     * Holds at most one item, the current page, and is what the view is given to apply.
     */
    private List<MediaItem> selection = new ArrayList<>(1);

    @Override
    protected void onEnterWindow() {
        ActionConfig config = view.getConfig();
        Uri uri = null;
        String type = null;
        if (config != null) {
            uri = config.getUri();
            type = config.getType();
            if(config.isJigsawView()){
                // Jigsaw results are appended to the data set by id before loading, then a change
                // notification is posted asynchronously.
                MainApp.getInstance().getDataManager().appendMediaDirectly((int)config.getIndexId());
                ChangeTracker.getInstance().notifyChangedAsync();
            }
        }

        // No bucket id and no URI leaves nothing to load, so the view closes.
        if (view.getBucketId() == 0 && uri == null) {
            Log.e("AiGallery/PhotoWindow", "<enterWindow> [ERROR] bucketId and URI are invalid");
            view.exit();
            return;
        }
        final MediaDataManager manager = MainApp.getInstance().getDataManager();
        loader = manager.enterMediaCluster(
                view.getBucketId(), uri, type,new MediaDataManager.MediaLoadCallback() {
                    // The Glide preload target is not used after creation, which is why the
                    // CheckResult warning is suppressed.
                    @SuppressLint("CheckResult")
                    @Override
                    public void onLoadItem(int bucketId) {
                        MediaItem item = manager.getClusterMediaItem(view.getAlbum());
                        if(item==null){
                            return;
                        }
                        if(config!=null) {
                            if(config.isViewAction()){
                                // Videos are preloaded through Glide from their playable URI,
                                // while images are decoded from their file.
                                if (item.isVideo()) {
                                    Glide.with(MainApp.getInstance()).load(item.getPlayableUri()).preload();
                                } else {
                                    BitmapLoader.loadFile(item.getFilePath());
                                }
                                Log.d("AiGallery/PhotoWindow", "<onClusterItemLoaded> item=" + item.getFilePath());
                            }
                        }
                    }

                    @Override
                    public void onLoadDone(int bucketId) {
                        notifyDataChanged();
                    }


                    @Override
                    public void onLoadGroup(int bucketId) {
                        notifyDataChanged();
                    }
                });

        // The browse event is logged once per window entry; selectItem logs it again on each page
        // change.
        view.setAlbum(loader);
        AnalyticsLogger.logPhotoPageBrowse();
    }

    @Override
    protected void onExitWindow() {
        MediaDataManager manager = MainApp.getInstance().getDataManager();
        if (loader != null) {
            manager.exitMediaCluster(loader);
            loader = null;
        }
    }

    @Override
    protected List<AlbumItem> loadItems() {
        System.out.println("acquireData:");
        clusters.clear();
        items.clear();
        // With no cluster or no items, dismissPhotoInfo is called on the view and both lists stay
        // empty.
        AlbumItem cluster = MainApp.getInstance().getDataManager().getClusterAlbum(loader);
        if (cluster != null && cluster.getMediaItems().size() > 0) {
            clusters.add(cluster);
            items = clusters.get(0).getMediaItems();
        } else {
            view.dismissPhotoInfo();
        }
        return clusters;
    }

    @Override
    protected void notifyDataChanged() {
        super.notifyDataChanged();
        if (items != null) {
            // If several items match, the last wins; if none match, index is unchanged. Index id
            // 42 found at position 3 sets index to 3.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getMediaId() == view.getIndexId()) {
                    index = i;
                }
            }
            // Keep the item at the current index selected
            if (items.size() > index) {
                // Skipped when index is past the end, for example after items shrank, so no stale
                // position is pushed to the view.
                MediaItem item = items.get(index);
                selection.clear();
                selection.add(item);
                view.updateDateTitle(selection);
                view.showPosition(index);
                view.applyItems(selection);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4: // edit request
                if (data != null && data.getData() != null) {
                    if (AppConfig.isDebug()) {
                        Log.d("AiGallery/PhotoWindow", "<onActivityResult> [REQUEST_EDIT]");
                    }
                    // The last path segment of the result URI is taken as the media id, so
                    // ".../123" gives 123. A result that is not numeric is ignored.
                    String str = data.getData().getPath();
                    if (str == null) {
                        break;
                    }
                    String mediaIdStr = str.substring(str.lastIndexOf("/") + 1);
                    int mediaId;
                    try {
                        mediaId = Integer.valueOf(mediaIdStr);
                    } catch (NumberFormatException e) {
                        Log.e("AiGallery/PhotoWindow", "<onActivityResult> invalid media id: " + mediaIdStr);
                        break;
                    }
                    // The edited item becomes the current one; it is appended and a change posted,
                    // and a later notifyDataChanged selects the item whose id matches.
                    view.setIndexId(mediaId);
                    MainApp.getInstance().getDataManager().appendMediaDirectly(mediaId);
                    ChangeTracker.getInstance().notifyChangedAsync();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called on page change; position must lie within items. Updating the view's index id keeps
     * this item selected across later refreshes.
     */
    public void selectItem(int position) {
        if (selection != null) {
            index = position;
            MediaItem item = items.get(position);
            view.setIndexId(item.getMediaId());

            selection.clear();
            selection.add(item);
            view.updateDateTitle(selection);
            view.applyItems(selection);
            AnalyticsLogger.logPhotoPageBrowse();
        }
    }

    public void onItemAction(MediaItem item, View v) {
        // Videos are played. Other items open refocus only when they are selectable.
        if(item.isVideo()){
            view.playVideo(item);
        }else if (item.isSelectable()) {
            view.launchRefocus(item);
        }
    }

    /**
     * Any tap here only toggles the bars.
     */
    public void onButtonClick(View v) {
        view.toggleBars();
    }

    /**
     * Maps the current item to its position in the cluster album, or -1 when index is past the end
     * of items.
     */
    public int initDataManager(){
        if(items.size()>index){
            return clusters.get(0).indexOfItem(items.get(index));
        }
        return -1;
    }
}
