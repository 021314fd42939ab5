/*
 * Relays album-view actions to AlbumFragment: opening a photo in the pager, viewing an item
 * externally, returning picked items, and switching selection mode when the request type changes.
 */
package com.transsion.aigallery.activities.model;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.fragment.AlbumFragment;
import com.transsion.aigallery.data.MediaItem;

public class AlbumUIModel extends
        FragmentActionHost<AlbumFragment> {

    public AlbumUIModel(Builder builder) {
        super(builder);
    }

    public void openPhoto(MediaItem mediaItem, int position) {
        // Bucket id, media id and list position go under the keys PhotoPagerFragment.initPresenter
        // reads; no picker id is added, so the pager falls back to 0.
        Bundle bundle = new Bundle();
        bundle.putInt("media-bucket-id", mediaItem.getBucketId());
        bundle.putInt("media-index-id", mediaItem.getMediaId());
        bundle.putInt("media_position", position);
        fragment.openPhotoPager(bundle);
    }

    public void viewExternally(MediaItem item) {
        Intent intent = new Intent();
        // A plain VIEW intent with the item's content URI and MIME type, handed to the fragment's
        // openMovie.
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(item.getContentUri(), item.getMimeType());
        fragment.openMovie(intent);
    }


    public void returnPickedItem(MediaItem mediaItem) {
        fragment.returnPickedItem(mediaItem);
    }

    public void returnItemResult(MediaItem mediaItem) {
        fragment.returnItemResult(mediaItem);
    }

    public void showAlbumTitle(String title) {
        fragment.setTitle(title);
    }

    @Override
    public void setResultCode(int newAction) {
        // Acts only on a change: type 1 makes the adapter selectable, starts action mode and
        // reloads items, and any other value turns selection and action mode off.
        if (requestType != newAction) {
            requestType = newAction;
            if (requestType == 1) {
                fragment.setAdapterSelectable(true);
                fragment.enableActionMode();
                loadItems();
            } else {
                fragment.setAdapterSelectable(false);
                fragment.disableActionMode();
            }
        }
    }

    public void refreshHeader(int position) {
        fragment.updateAdapterState(position);
    }

    public void showEmptyView(boolean isEmpty, int albumType) {
        fragment.showEmptyView(isEmpty, albumType);
    }

    public void showAddProgress(int max) {
        fragment.showAddProgress(max);
    }

    public void updateAddProgress(int progress) {
        fragment.showProgress(progress);
    }

    public void dismissAddProgress() {
        fragment.dismissProgress();
    }

    public void showAppendResult(int result, int fileCnt) {
        // Result 0 shows nothing; otherwise a failure toast carries fileCnt.
        if (0 != result) {
            Log.d("AiGallery/AlbumUIModel", "<showAppendResult> fileCnt=" + fileCnt);
            fragment.showToast(R.string.album_append_fail, fileCnt);
        }
    }
}
