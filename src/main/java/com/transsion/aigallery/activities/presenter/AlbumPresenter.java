/*
 * Drives a single-album window: on entry it opens a media-cluster session for the bucket id or
 * URI, or, in get-content mode with nonzero flags, reads the picker's album instead. Session
 * callbacks and append/delete actions request async change notifications; BasePresenter then calls
 * notifyDataChanged, which reloads through loadItems. loadItems fills items with at most one album
 * and points albums at its selected items, and the click handlers index that list. onExitWindow
 * closes the session, so a session stays open only between the enter and exit calls.
 */
package com.transsion.aigallery.activities.presenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.transsion.aigallery.activities.action.ActionConfig;
import com.transsion.aigallery.activities.model.AlbumUIModel;
import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.MediaCluster;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.ArrayList;
import java.util.List;

public class AlbumPresenter extends BasePresenter<AlbumUIModel> {
    private static final String TAG = "AiGallery/AlbumWindow";

    /**
     * Open cluster session from onEnterWindow; it is null before entry, after exit and in picker
     * mode.
     */
    private MediaCluster bucketSession;
    /**
     * Items of the loaded album, read by the click handlers by position; null until an album has
     * loaded.
     */
    private List<MediaItem> albums;
    /**
     * Reused list that holds at most the one album built by loadItems.
     */
    private List<AlbumItem> items = new ArrayList<>(1);
    /**
     * Set when the session finishes loading, so analytics are logged once for that load.
     */
    private boolean needsRefresh;

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume has already run onEnterWindow, so the result code and refresh come after
        // entry.
        ActionConfig config = view.getConfig();
        if (config != null && config.isGetContent()) {
            view.setResultCode(1);
            view.refresh();
        }
    }

    @Override
    protected void onEnterWindow() {
        ActionConfig config = view.getConfig();
        int scenario = view.getFlags();
        if (config.isGetContent() && scenario != 0) {
            // GetContent entry mode: only reload the data
            Log.d(TAG, "<enterWindow> GetContent entry mode, only dataChange()");
            // Picker mode opens no session and only reloads from the picker data.
            notifyDataChanged();
        } else {
            Uri mediaUri = null;
            String mimeType = null;
            if (config != null) {
                mediaUri = config.getUri();
                mimeType = config.getType();
            }
            // Check configuration parameters
            if (view.getBucketId() == 0 && mediaUri == null) {
                Log.e(TAG, "<enterWindow> [ERROR] bucketId and URI are invalid");
                view.exit();
                return;
            }
            // The callbacks fire as the cluster loads; each group and the final load request an
            // async change notification, which reaches notifyDataChanged through the base
            // listener.
            bucketSession = MainApp.getInstance().getMediaDataManager().enterMediaCluster(view.getBucketId(), mediaUri,
                    mimeType, new MediaDataManager.MediaLoadCallback() {
                        @Override
                        public void onLoadItem(int type) {
                        }

                        @Override
                        public void onLoadGroup(int type) {
                            dataManager.notifyChangedAsync();
                        }

                        @Override
                        public void onLoadDone(int type) {
                            // Set before the notification so the reload it causes can log
                            // analytics.
                            needsRefresh = true;
                            dataManager.notifyChangedAsync();
                        }
                    });
            view.setAlbum(bucketSession);
        }
    }

    @Override
    protected void onExitWindow() {
        MediaDataManager dataManager = MainApp.getInstance().getMediaDataManager();
        if (bucketSession != null) {
            dataManager.exitMediaCluster(bucketSession);
            // Nulled so a second exit does not release the same session again.
            bucketSession = null;
        }
    }

    @Override
    public void registerListener() {
        super.registerListener();
    }

    @Override
    protected List<AlbumItem> loadItems() {
        // Clears the previous album so the list never holds more than one entry.
        releaseItems();
        MediaDataManager dataManager = MainApp.getInstance().getMediaDataManager();
        ActionConfig config = view.getConfig();
        int scenario = view.getFlags();
        AlbumItem firstAlbum;
        if (config.isGetContent() && scenario != 0) {
            firstAlbum = dataManager.getAlbumFromPicker(scenario, view.getBucketId(), null);
        } else {
            firstAlbum = dataManager.getClusterAlbum(bucketSession);
        }
        if (firstAlbum != null) {
            view.showAlbumTitle(firstAlbum.getAlbumName());
            items.add(firstAlbum);
            // Later clicks use these positions, so they must match what the view shows.
            albums = items.get(0).getSelectedItems();

            // Only the camera bucket outside get-content mode is logged, and the flag drops so
            // later reloads skip logging until the next load-done.
            if (needsRefresh && (!config.isGetContent()) && firstAlbum.getBucketId() == AppConfig.CAMERA_BUCKET_ID) {
                needsRefresh = false;
                AnalyticsLogger.logAlbumData(firstAlbum);
            }
        }
        if (view.getRequestType() == 1) {
            view.loadItems();
        }
        return items;
    }

    @Override
    protected void notifyDataChanged() {
        // The base call runs loadItems first, so albums and items are current for the checks
        // below.
        super.notifyDataChanged();
        // An empty album sets result code -1 unless in get-content mode. The empty view gets the
        // album type, or -1 when no album loaded.
        boolean emptyAlbum = albums == null || albums.isEmpty();
        if (emptyAlbum && !view.getConfig().isGetContent()) {
            view.setResultCode(-1);
        }
        view.showEmptyView(emptyAlbum, items.size() >= 1 ? items.get(0).getAlbumType() : -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 with RESULT_OK carries the selection to append into this album.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                List<MediaItem> selected = ActionConfig.getSelected();
                int bucketId = view.getBucketId();
                MainApp.getInstance().getMediaDataManager().startClusterAppend(bucketSession, bucketId, selected,
                        new MediaDataManager.ClusterAppendCallback() {
                            @Override
                            public void onPrepare(int totalCnt) {
                                view.showAddProgress(totalCnt);
                            }

                            @Override
                            public void onItemAppended(int type, int current, int total) {
                                // current is passed as current + 1, so the first appended item
                                // shows progress 1.
                                view.updateAddProgress(current + 1);
                            }

                            @Override
                            public void onDone(int code, int appendCount) {
                                view.dismissAddProgress();
                                // Requests a reload so the appended items appear; a result message
                                // is shown only for a nonzero code.
                                dataManager.notifyChangedAsync();
                                if (code != 0) {
                                    view.showAppendResult(code, appendCount);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Picks an action from the request mode. ACTION_PICK returns the item at once. Otherwise a
     * non-head item returns itself when a picture is requested, opens in view mode (-1) as an
     * external video or a photo, and in selection mode (1) goes to the rename call when selected
     * or the delete call when not. Head items react only in selection mode.
     */
    public void onItemClick(int position) {
        MediaDataManager dataManager = MainApp.getInstance().getMediaDataManager();
        boolean isGetContent = view.getConfig().isGetContent();
        int scenario = view.getFlags();
        MediaItem item = albums.get(position);
        if (Intent.ACTION_PICK.equalsIgnoreCase(view.getConfig().getAction())) {
            view.returnPickedItem(item);
            return;
        }

        if (!item.isHead()) {
            if (view.getConfig().isRequestPic()) {
                view.returnItemResult(item);
                return;
            }
            if (-1 == view.getRequestType()) {
                if (item.isVideo()) {
                    view.viewExternally(item);
                } else {
                    view.openPhoto(item, position);
                }
                return;
            }
            if (1 == view.getRequestType()) {
                if (item.isSelected()) {
                    if (isGetContent && scenario != 0) {
                        dataManager.pickerRenameItem(scenario, item);
                    } else {
                        dataManager.clusterRenameItem(bucketSession, item);
                    }
                } else {
                    if (isGetContent && scenario != 0) {
                        // Only unselected non-head items in picker mode check the ceiling; a full
                        // selection makes the click do nothing.
                        if (isSelectionFull(dataManager, scenario)) return;
                        dataManager.pickerDeleteItem(scenario, item);
                    } else {
                        dataManager.clusterDeleteItem(bucketSession, item);
                    }
                }
                view.loadItems();
                // Non-head clicks refresh only the header at that position; head clicks below
                // refresh the whole view.
                view.refreshHeader(position);
            }
        } else {
            if (1 == view.getRequestType()) {
                if (item.isSelected()) {
                    if (isGetContent && scenario != 0) {
                        dataManager.pickerRenameItem(scenario, item);
                    } else {
                        dataManager.clusterRenameItem(bucketSession, item);
                    }
                } else {
                    if (isGetContent && scenario != 0) {
                        dataManager.pickerDeleteItem(scenario, item);
                    } else {
                        dataManager.clusterDeleteItem(bucketSession, item);
                    }
                }
                view.loadItems();
                view.refresh();
            }
        }
    }

    /**
     * Long click acts only on non-head items in view mode (-1) and not when a picture is
     * requested; it sets result code 1 and reloads.
     */
    public void onItemLongClick(int position) {
        if (view.getConfig().isRequestPic()) {
            return;
        }
        MediaItem item = albums.get(position);
        if (!item.isHead()) {
            if (-1 == view.getRequestType()) {
                MediaDataManager dataManager = MainApp.getInstance().getMediaDataManager();
                boolean isGetContent = view.getConfig().isGetContent();
                int scenario = view.getFlags();
                if (isGetContent && scenario != 0) {
                    // reset whole sessions
                    dataManager.pickerDeleteByPosition(scenario, view.getBucketId());
                    dataManager.pickerDeleteItem(scenario, item);
                } else {
                    dataManager.getClusterCount(bucketSession);
                    dataManager.clusterDeleteItem(bucketSession, item);
                }
                view.setResultCode(1);
                view.loadItems();
                view.refresh();
            }
        }
    }

    /**
     * Full when the picker's count equals the ceiling; a null list counts as 0, so with ceiling 9
     * and 9 picked it returns true.
     */
    private boolean isSelectionFull(MediaDataManager dataManager, int scenario) {
        ArrayList<MediaItem> list = dataManager.getPickerItems(scenario);
        int limitCount = list == null ? 0 : list.size();
        return limitCount == view.getConfig().getSelectCeiling();
    }

    /**
     * Empties each album's items and then the list itself, so loadItems can refill the same list.
     */
    private void releaseItems() {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                AlbumItem item = items.get(i);
                PathUtils.checkNotNull(item);
                item.clearItems();
            }
            items.clear();
        }
    }
}
