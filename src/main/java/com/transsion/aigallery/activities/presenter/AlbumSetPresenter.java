/*
 * Drives the album-list window: loadItems fetches either the other-albums list or the list by
 * type, and notifyDataChanged toggles the empty state. Long clicks store the album in selectedItem
 * and open a menu whose indices depend on the album's column count; the menu handlers rename,
 * move, pin or delete it and then request an async change notification, which reloads through
 * BasePresenter. createAlbum stores the new album's index in pendingIndex, and onActivityResult
 * later appends the picked media to it. Delete and append progress comes back through callbacks
 * that post view updates to the main handler.
 */
package com.transsion.aigallery.activities.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.transsion.aigallery.activities.action.ActionConfig;
import com.transsion.aigallery.activities.model.AlbumSetUIModel;
import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.List;

public class AlbumSetPresenter extends BasePresenter<AlbumSetUIModel> {
    /**
     * List returned by the data manager, released and replaced on every load.
     */
    private List<AlbumItem> items;
    /**
     * Index of the album just created and waiting for picked media; -1 means none is pending.
     */
    private int pendingIndex = -1;
    /**
     * Stays true until a load returns at least one album, so analytics are logged once and empty
     * loads do not use up that chance.
     */
    private boolean firstLoad = true;
    /**
     * Album chosen by the last long click, read by the menu and delete handlers and nulled once an
     * action no longer needs it.
     */
    private AlbumItem selectedItem;

    @Override
    protected List<AlbumItem> loadItems() {
        releaseItems();
        int filterBucketId = view.getConfig().getFilterBucketId();
        MediaDataManager dataManager = MainApp.getInstance().getMediaDataManager();
        // An enabled view lists the other albums; otherwise albums are listed by type. Both are
        // filtered by the configured bucket id.
        if (view.isEnabled()) {
            items = dataManager.getOtherAlbumList(filterBucketId, null);
        } else {
            items = dataManager.getAlbumListByType(filterBucketId, null);
        }
        if (firstLoad) {
            if (items.size() > 0) {
                firstLoad = false;
                AnalyticsLogger.logAlbumsetData(items);
            }
        }
        return items;
    }

    @Override
    protected void notifyDataChanged() {
        super.notifyDataChanged();
        // The empty state shows while the list is null or empty.
        view.setEmptyState(items == null || items.isEmpty());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                List<MediaItem> selected = ActionConfig.getSelected();
                if (selected != null) {
                    MediaDataManager dataManager = MainApp.getInstance().getMediaDataManager();
                    // Without a pending album created by createAlbum, the selection is ignored.
                    if (pendingIndex == -1) {
                        return;
                    }
                    // The returned code reports an error at start; later progress and the outcome
                    // come through the callback.
                    int error = dataManager.startAlbumAppend(pendingIndex, selected,
                            new MediaDataManager.ClusterAppendCallback() {
                                @Override
                                public void onPrepare(int totalCnt) {
                                    // Each view update is posted to the main handler, in callback
                                    // order.
                                    MainApp.getMainHandler().post(() -> showAddProgress(totalCnt));
                                }

                                @Override
                                public void onItemAppended(int type, int current, int total) {
                                    MainApp.getMainHandler().post(() -> updateProgressAt(current));
                                }

                                @Override
                                public void onDone(int code, int appendCount) {
                                    MainApp.getMainHandler().post(() -> finishAppend());
                                    // Clears the picked list after the finish update has been
                                    // posted.
                                    if (selected != null) {
                                        selected.clear();
                                    }
                                    if (code != 0) {
                                        view.showAppendResult(code, appendCount);
                                    }
                                }

                                private void showAddProgress(int totalCnt) {
                                    view.showAddProgress(totalCnt);
                                }

                                private void updateProgressAt(int current) {
                                    view.updateProgress(current + 1);
                                }

                                private void finishAppend() {
                                    view.dismissProgress();
                                    AlbumSetPresenter.this.dataManager.notifyChangedAsync();
                                }
                            });
                    // Reset so a later result does not append into the same album again.
                    pendingIndex = -1;
                    if (error != 0) {
                        view.onAppendFailed(error);
                    }
                }
            }
        }
    }

    public void onItemClick(int position) {
        AlbumItem item = items.get(position);
        // Type 255 marks the entry that opens the other-albums set, not a real album.
        if (item.getAlbumType() == 255) {
            view.runToOtherAlbumSet(item);
        } else {
            view.pickAlbum(item);
        }
    }

    public void onItemLongClick(int position) {
        // No menu in get-content mode, and none for the type 255 entry.
        if (view.getConfig().isGetContent()) {
            return;
        }
        AlbumItem item = items.get(position);
        if (item.getAlbumType() == 255) {
            return;
        }
        selectedItem = item;
        view.showAlbumMenu(item, (dialog, which) -> {
            // Albums with column count 1 use the menu without the set-top entry, so the same index
            // means a different action in each menu.
            if (item.getColumnCount() == 1) {
                handleAlbumMenu(which);
            } else {
                handleItemMenu(which);
            }
        });
    }

    public void addAlbum() {
        view.showAddDialog(name -> {
            createAlbum(name);
        });
    }

    /**
     * Success closes the dialog flow, requests a reload, stores the index that createUserAlbum
     * wrote into index[0] and opens media picking; onActivityResult then appends to that index.
     */
    private void createAlbum(String name) {
        // Length is checked after trimming. The trimmed name is what gets stored.
        if (name.trim().length() > 0) {
            MediaDataManager dataManager = MainApp.getInstance().getMediaDataManager();
            int[] index = new int[1];
            int createError = dataManager.createUserAlbum(name.trim(), index);
            if (createError == 0) {
                view.onCreateAlbumSuccess();
                this.dataManager.notifyChangedAsync();
                pendingIndex = index[0];
                view.pickPhotosForAlbum();
            } else {
                view.onCreateAlbumFailed(createError);
            }
        } else {
            view.onAlbumNameEmpty();
        }
    }

    @Override
    public void setView(AlbumSetUIModel view) {
        super.setView(view);
        // An enabled view requests a change notification at once so its list loads.
        if (view.isEnabled()) ChangeTracker.getInstance().notifyChangedAsync();
    }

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

    // Menu of albums whose column count is not 1: set top, rename, move out, delete.
    private void handleItemMenu(int which) {
        switch (which) {
            case 0:
                if (selectedItem == null) {
                    return;
                }
                // Only a zero code shows success, but a reload is requested either way.
                int error = MainApp.getInstance().getMediaDataManager().topOrderAlbum(selectedItem.getBucketId());
                if (error == 0) {
                    view.onSetTopSuccess(selectedItem);
                }
                dataManager.notifyChangedAsync();
                selectedItem = null;
                break;
            case 1: {
                if (selectedItem == null) {
                    view.onRenameFailed(0);
                    return;
                }
                // The local name hides the dataManager field; the field is reached through
                // this.dataManager.
                MediaDataManager dataManager = this.dataManager.getHelper();
                int railType = selectedItem.getAlbumType();
                int columnCount = selectedItem.getColumnCount();
                int bucketId = selectedItem.getBucketId();
                // Album type 1 gets a rename dialog; types 2 and 3 are moved to the primary or
                // other list by column count; any other type does nothing.
                switch (railType) {
                    case 1: {
                        view.showRenameDialog(selectedItem,
                                name -> renameItem(dataManager, bucketId, name));
                        selectedItem = null;
                        break;
                    }
                    case 3:
                    case 2: {
                        if (columnCount == 1) {
                            dataManager.moveAlbumToPrimary(bucketId);
                        } else {
                            dataManager.moveAlbumToOther(bucketId);
                        }
                        selectedItem = null;
                        ChangeTracker.getInstance().notifyChangedAsync();
                        break;
                    }
                    default:
                        selectedItem = null;
                        break;
                }
                break;
            }
            case 2: {
                if (selectedItem == null) {
                    return;
                }
                MediaDataManager dataManager = this.dataManager.getHelper();
                selectedItem.getAlbumType();
                int columnCount = selectedItem.getColumnCount();
                int bucketId = selectedItem.getBucketId();
                if (columnCount == 1) {
                    dataManager.moveAlbumToPrimary(bucketId);
                } else {
                    dataManager.moveAlbumToOther(bucketId);
                }
                selectedItem = null;
                ChangeTracker.getInstance().notifyChangedAsync();
                break;
            }
            case 3: {
                if (selectedItem == null) {
                    view.onDeleteFailed();
                    return;
                }
                // Only type 1 albums can be deleted.
                if (selectedItem.getAlbumType() != 1) {
                    view.onDeleteOnlyUser();
                    return;
                }
                // selectedItem is left set because confirmItemDelete reads its bucket id after the
                // dialog.
                view.confirmDelete(selectedItem, (dialog, which2) -> confirmItemDelete(dialog, which2));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Names that are empty after trimming are refused without a reload; otherwise the trimmed name
     * is stored and a reload follows success or failure.
     */
    private void renameAlbum(MediaDataManager dataManager, int bucketId, String name) {
        if (name.trim().length() > 0) {
            int renameError = dataManager.renameUserAlbum(bucketId, name.trim());
            if (renameError == 0) {
                view.onRenameSuccess();
            } else {
                view.onRenameFailed(renameError);
            }
            this.dataManager.notifyChangedAsync();
        } else {
            view.onAlbumNameEmpty();
        }
    }

    private void confirmItemDelete(DialogInterface dialog, int which) {
        // Any button but the positive one leaves the album in place.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MediaDataManager dataManager = this.dataManager.getHelper();
            int deleteError = dataManager.startDeleteUserAlbum(selectedItem.getBucketId(),
                    new MediaDataManager.ClusterDeleteCallback() {
                        @Override
                        public void onPrepare(int totalCnt) {
                            // The delete progress shows only for a positive total.
                            if (totalCnt > 0) {
                                MainApp.getMainHandler().post(() -> showDeleteProgress(totalCnt));
                            }
                        }

                        @Override
                        public void onItemDeleted(int type, int current, int total) {
                            MainApp.getMainHandler().post(() -> updateProgressAt(current));
                        }

                        @Override
                        public void onDone(int code, int deleteCount) {
                            // The outcome is handled on the main handler like the progress
                            // updates.
                            MainApp.getMainHandler().post(() -> finishDelete(code));
                        }

                        private void showDeleteProgress(int totalCnt) {
                            view.showDeleteProgress(totalCnt);
                        }

                        private void updateProgressAt(int current) {
                            view.updateProgress(current + 1);
                        }

                        private void finishDelete(int code) {
                            // A failure is reported, then the progress is dismissed and a refresh is
                            // requested in every case.
                            if (code != 0) {
                                view.onDeleteFailed();
                            }
                            view.dismissProgress();
                            AlbumSetPresenter.this.dataManager.notifyChangedAsync();
                        }
                    });
            // A nonzero start code reports failure at once, apart from any code onDone reports
            // later.
            if (deleteError != 0) {
                view.onDeleteFailed();
            }
        }
    }

    // Menu of albums whose column count is 1: rename, move out, delete.
    private void handleAlbumMenu(int which) {
        // Same actions as handleItemMenu without set-top, so each index is one lower.
        switch (which) {
            case 0: {
                if (selectedItem == null) {
                    view.onRenameFailed(0);
                    return;
                }
                MediaDataManager dataManager = this.dataManager.getHelper();
                int railType = selectedItem.getAlbumType();
                int columnCount = selectedItem.getColumnCount();
                int bucketId = selectedItem.getBucketId();
                switch (railType) {
                    case 1: {
                        view.showRenameDialog(selectedItem,
                                name -> renameAlbum(dataManager, bucketId, name));
                        selectedItem = null;
                        break;
                    }
                    case 3:
                    case 2: {
                        if (columnCount == 1) {
                            dataManager.moveAlbumToPrimary(bucketId);
                        } else {
                            dataManager.moveAlbumToOther(bucketId);
                        }
                        selectedItem = null;
                        ChangeTracker.getInstance().notifyChangedAsync();
                        break;
                    }
                    default:
                        selectedItem = null;
                        break;
                }
                break;
            }
            case 1: {
                if (selectedItem == null) {
                    return;
                }
                MediaDataManager dataManager = this.dataManager.getHelper();
                selectedItem.getAlbumType();
                int columnCount = selectedItem.getColumnCount();
                int bucketId = selectedItem.getBucketId();
                if (columnCount == 1) {
                    dataManager.moveAlbumToPrimary(bucketId);
                } else {
                    dataManager.moveAlbumToOther(bucketId);
                }
                selectedItem = null;
                ChangeTracker.getInstance().notifyChangedAsync();
                break;
            }
            case 2: {
                if (selectedItem == null) {
                    view.onDeleteFailed();
                    return;
                }
                if (selectedItem.getAlbumType() != 1) {
                    view.onDeleteOnlyUser();
                    return;
                }
                // As in handleItemMenu, selectedItem stays set for confirmAlbumDelete.
                view.confirmDelete(selectedItem, (dialog, which2) -> confirmAlbumDelete(dialog, which2));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same rule as renameAlbum: trimmed, non-empty names only, and a reload after any attempt.
     */
    private void renameItem(MediaDataManager dataManager, int bucketId, String name) {
        if (name.trim().length() > 0) {
            int renameError = dataManager.renameUserAlbum(bucketId, name.trim());
            if (renameError == 0) {
                view.onRenameSuccess();
            } else {
                view.onRenameFailed(renameError);
            }
            this.dataManager.notifyChangedAsync();
        } else {
            view.onAlbumNameEmpty();
        }
    }

    /**
     * Positive button only; failures at start and in onDone are each reported, and progress is
     * dismissed on the main handler.
     */
    private void confirmAlbumDelete(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MediaDataManager dataManager = this.dataManager.getHelper();
            int deleteError = dataManager.startDeleteUserAlbum(selectedItem.getBucketId(),
                    new MediaDataManager.ClusterDeleteCallback() {
                        @Override
                        public void onPrepare(int totalCnt) {
                            if (totalCnt > 0) {
                                MainApp.getMainHandler().post(() -> showDeleteProgress(totalCnt));
                            }
                        }

                        @Override
                        public void onItemDeleted(int type, int current, int total) {
                            MainApp.getMainHandler().post(() -> updateProgressAt(current));
                        }

                        @Override
                        public void onDone(int code, int deleteCount) {
                            MainApp.getMainHandler().post(() -> finishDelete(code));
                        }

                        private void showDeleteProgress(int totalCnt) {
                            view.showDeleteProgress(totalCnt);
                        }

                        private void updateProgressAt(int current) {
                            view.updateProgress(current + 1);
                        }

                        private void finishDelete(int code) {
                            if (code != 0) {
                                view.onDeleteFailed();
                            }
                            view.dismissProgress();
                            AlbumSetPresenter.this.dataManager.notifyChangedAsync();
                        }
                    });
            if (deleteError != 0) {
                view.onDeleteFailed();
            }
        }
    }
}
