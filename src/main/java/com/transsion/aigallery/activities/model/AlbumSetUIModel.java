/*
 * Relays album-set actions and results to AlbumSetFragment. It builds the argument bundles for
 * opening an album or the other-albums list, and turns create, rename, append and delete outcomes
 * into toasts. It also chooses the options shown in an album's menu and forwards progress and
 * empty-state calls. It declares no fields and relies on the inherited config, flags and fragment.
 */
package com.transsion.aigallery.activities.model;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.dialog.InputDialogFragment;
import com.transsion.aigallery.activities.fragment.AlbumSetFragment;
import com.transsion.aigallery.data.AlbumItem;

public class AlbumSetUIModel extends
        FragmentActionHost<AlbumSetFragment> {

    public AlbumSetUIModel(Builder builder) {
        super(builder);
        // In a get-content request the add-album button is hidden as soon as the model is built.
        if (config.isGetContent()) {
            hideAddButton();
        }
    }

    public void pickAlbum(AlbumItem album) {
        Log.d("aigallery/AlbumSet", "<pickAlbum> buckedId=" + album);
        Bundle bundle = new Bundle();
        // Album type 1 is stored as the user-album flag, and the picker flags go under
        // media-picker-id.
        bundle.putInt("media-bucket-id", album.getBucketId());
        bundle.putBoolean("media-album-is-user", 1 == album.getAlbumType());
        bundle.putInt("media-picker-id", flags);
        fragment.openAlbum(bundle);
    }

    public void runToOtherAlbumSet(AlbumItem albumItem) {
        Log.d("aigallery/AlbumSet", "<runToOtherAlbumSet>");
        Bundle bundle = new Bundle();
        // Only the picker flags and the other-albums marker are sent; no bucket id is included.
        bundle.putInt("media-picker-id", flags);
        bundle.putBoolean("is_other_albumlist_view", true);
        fragment.openOtherAlbums(bundle);
    }

    public void pickPhotosForAlbum() {
        fragment.pickPhotosForAlbum();
    }

    public void onCreateAlbumSuccess() {
        fragment.showToast(R.string.str_create_album_success);
    }

    public void onCreateAlbumFailed(int error) {
        // Error 4098 maps to the already-exists toast, 2 to the invalid-name toast and any other
        // code to the generic failure toast; onRenameFailed uses the same codes.
        if (4098 == error) {
            fragment.showToast(R.string.str_create_album_alreadyexist);
        } else if (2 == error) {
            fragment.showToast(R.string.str_invalid_album_name);
        } else {
            fragment.showToast(R.string.str_create_album_fail);
        }
    }

    public void onSetTopSuccess(AlbumItem albumItem) {
        fragment.showFormattedToast(R.string.str_set_top_success, albumItem.getAlbumName());
    }

    public void onAppendFailed(int error) {
        fragment.showToast(R.string.str_album_append_failure);
    }

    public void onAlbumNameEmpty() {
        fragment.showToast(R.string.str_album_name_not_empty);
    }

    public void onRenameSuccess() {
        fragment.showToast(R.string.str_rename_success);
    }

    public void onRenameFailed(int error) {
        if (4098 == error) {
            fragment.showToast(R.string.str_rename_exist);
        } else if (2 == error) {
            fragment.showToast(R.string.str_invalid_album_name);
        } else {
            fragment.showToast(R.string.str_rename_failure);
        }
    }

    public void showAppendResult(int result, int fileCnt) {
        // A result of 0 shows nothing; any other result shows a failure toast with fileCnt filled
        // into the message.
        if (0 != result) {
            Log.d("AiGallery/AlbumUIModel", "<showAppendResult> fileCnt=" + fileCnt);
            fragment.showFormattedToast(R.string.album_append_fail, fileCnt);
        }
    }

    public void onDeleteOnlyUser() {
        fragment.showToast(R.string.str_delete_only_user);
    }

    public void onDeleteFailed() {
        fragment.showToast(R.string.str_delete_album_fail);
    }

    public void confirmDelete(AlbumItem album, DialogInterface.OnClickListener listener) {
        fragment.showConfirmDialog(R.string.str_delete, R.string.str_delete_album_message, listener, album.getAlbumName());
    }

    public void showRenameDialog(AlbumItem album, InputDialogFragment.OnPositiveClickListener listener) {
        fragment.showInputDialog(R.string.str_rename, album.getAlbumName(), listener);
    }

    public void showAddDialog(InputDialogFragment.OnPositiveClickListener listener) {
        // Passes null as the initial text where the rename dialog passes the album name.
        fragment.showInputDialog(R.string.str_add_album, null, listener);
    }

    public void showAlbumMenu(AlbumItem album, DialogInterface.OnClickListener listener) {
        // onlyOne is true when the album's column count is exactly 1; it selects between the
        // move-from-others and move-to-others style lists.
        boolean onlyOne = album.getColumnCount() == 1;
        switch (album.getAlbumType()) {
            // Type 0 offers only set-top, and shows no dialog at all when onlyOne holds.
            case 0:
                if (!onlyOne) {
                    fragment.showOptionDialog(album.getAlbumName(), new int[]{R.string.str_set_top}, listener);
                }
                break;
            // Type 1 gets rename, move-from-others and delete when onlyOne holds, otherwise
            // set-top, rename, move-to-others and delete, e.g. a column count of 3 gives the
            // four-item list.
            case 1:
                if (onlyOne) {
                    fragment.showOptionDialog(album.getAlbumName(), new int[]{R.string.str_rename,
                            R.string.str_move_from_others, R.string.str_delete}, listener);
                } else {
                    fragment.showOptionDialog(album.getAlbumName(), new int[]{R.string.str_set_top,
                            R.string.str_rename, R.string.str_move_to_others, R.string.str_delete}, listener);
                }
                break;
            // Types 2 and 3 share one list; any other type shows no dialog.
            case 2:
            case 3:
                if (onlyOne) {
                    fragment.showOptionDialog(album.getAlbumName(), new int[]{R.string.str_move_from_others}, listener);
                } else {
                    fragment.showOptionDialog(album.getAlbumName(), new int[]{R.string.str_set_top,
                            R.string.str_move_to_others}, listener);
                }
                break;
        }
    }

    public void showAddProgress(int max) {
        fragment.showAddProgress(max);
    }

    public void showDeleteProgress(int max) {
        fragment.showDeleteProgress(max);
    }

    public void updateProgress(int count) {
        fragment.updateProgress(count);
    }

    public void dismissProgress() {
        fragment.dismissProgress();
    }

    public void hideAddButton() {
        fragment.hideAddButton();
    }

    public void setEmptyState(boolean empty) {
        fragment.setEmptyState(empty);
    }
}
