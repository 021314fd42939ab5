/*
 * Presenter for a burst view that opens a media cluster for the view's bucket or configured URI
 * when the window is entered, and releases it on exit. Loader callbacks preload the cluster item
 * the data manager returns when the view came from a view action, and trigger a data refresh when
 * a group or the whole load completes. loadItems then exposes the cluster as a one-element album
 * list, or an empty list while the cluster has no items.
 */
package com.transsion.aigallery.activities.presenter;

import android.net.Uri;

import com.calbetor.imageviewer.cache.BitmapLoader;
import com.transsion.aigallery.activities.action.ActionConfig;
import com.transsion.aigallery.activities.model.BurstUIModel;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.MediaCluster;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;

import java.util.ArrayList;
import java.util.List;

public class BurstWindow extends BasePresenter<BurstUIModel> {
    private MediaCluster loader;

    private List<AlbumItem> clusters = new ArrayList<>(1);
    private List<MediaItem> items = new ArrayList<>();

    @Override
    protected void onEnterWindow() {
        ActionConfig config = view.getConfig();
        Uri uri = null;
        String type = null;
        if (config != null) {
            uri = config.getUri();
            type = config.getType();
        }

        // Without a bucket id or a URI there is nothing to load, so the window closes immediately.
        if (view.getBucketId() == 0 && uri == null) {
            view.exit();
            return;
        }

        final MediaDataManager manager = MainApp.getInstance().getDataManager();
        loader = manager.enterMediaCluster(
                view.getBucketId(), uri, type,new MediaDataManager.MediaLoadCallback() {
                    @Override
                    public void onLoadItem(int bucketId) {
                        MediaItem item = manager.getClusterMediaItem(view.getAlbum());
                        if(item==null){
                            return;
                        }
                        if(config!=null) {
                            if(config.isViewAction()){
                                // Decodes the file ahead of display only when the view was opened
                                // by a view action.
                                BitmapLoader.loadFile(item.getFilePath());
                            }
                        }
                    }

                    @Override
                    public void onLoadDone(int bucketId) {
                        notifyDataChanged();
                    }
                    @Override
                    public void onLoadGroup(int bucketId) {
                        // A loaded group refreshes the view just as a finished load does.
                        notifyDataChanged();
                    }
                });

        view.setAlbum(loader);
    }

    @Override
    protected void onExitWindow() {
        MediaDataManager manager = MainApp.getInstance().getDataManager();
        // Clearing the field makes a second exit a no-op.
        if (loader != null) {
            manager.exitMediaCluster(loader);
            loader = null;
        }
    }

    @Override
    protected List<AlbumItem> loadItems() {
        clusters.clear();
        items.clear();
        AlbumItem cluster = MainApp.getInstance().getDataManager().getClusterAlbum(loader);
        // A missing or empty cluster leaves both lists empty.
        if (cluster != null && cluster.getMediaItems().size() > 0) {
            clusters.add(cluster);
            items = clusters.get(0).getMediaItems();
        }
        return clusters;
    }
}
