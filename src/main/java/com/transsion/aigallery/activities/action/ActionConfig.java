/*
 * Turns the Intent that launched the gallery into a fixed set of flags and limits. The flags say
 * whether the user is picking content, picking for a puzzle, share or add-to-album flow, or
 * viewing one item. The constructor sets every field once, from the action string and a few
 * extras. The getters then expose the values to the action host and handlers. A separate static
 * list holds the items selected for the add-to-album flow; ConfirmAction writes it and readers
 * call getSelected.
 */
package com.transsion.aigallery.activities.action;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.List;

public class ActionConfig {

    /**
     * Select limit, tell how much items can be selected at least and most
     */
    private int selectFloor = 1;
    /**
     * Integer.MAX_VALUE stands for "no upper limit"; ActionModeController compares against this
     * exact value to choose between a range hint and a plain count.
     */
    private int selectCeiling = Integer.MAX_VALUE;
    /**
     * Stays 0 unless the add-to-album action supplies filter_bucketid.
     */
    private int filterBucketId = 0;
    /**
     * Stays 0 unless a view intent carries a MediaStore content URI; then it holds the numeric id
     * taken from the end of that URI.
     */
    private long indexId;
    /**
     * True for every selection flow (get content, pick, puzzle, add to album, share); action mode
     * and the confirm button switch on it.
     */
    private boolean getContent;
    /**
     * Only ACTION_GET_CONTENT sets this to true; every other selection flow leaves it false.
     */
    private boolean requestPic;
    private boolean viewAction;
    private boolean jigsawView;
    /**
     * Written only by updateMediaUri.
     */
    private boolean mediaUri;
    private boolean limitStopModel;
    private String type;
    private Uri uri;
    private String action;

    //selected items
    private static List<MediaItem> selectedItems;

    /**
     * A null intent keeps the defaults: floor 1, no ceiling, not a selection flow, not a view. An
     * unknown action records only the action string. Actions are matched without regard to case.
     */
    public ActionConfig(Intent intent) {
        if (intent != null) {
            action = intent.getAction();
            if (Intent.ACTION_GET_CONTENT.equalsIgnoreCase(action)) {
                getContent = true;
                requestPic = true;
            } else if (Intent.ACTION_PICK.equalsIgnoreCase(action)) {
                getContent = true;
                requestPic = false;
            } else if ("action_puzzle".equalsIgnoreCase(action)) {//assemble
                getContent = true;
                requestPic = false;
                // When an extra is missing, the limits fall back to the field defaults (1 and
                // unbounded).
                selectFloor = intent.getIntExtra("select_floor", 1);
                selectCeiling = intent.getIntExtra("select_ceiling", Integer.MAX_VALUE);
            } else if ("action_add_photo_to_album".equalsIgnoreCase(action)) {
                //add to album
                getContent = true;
                requestPic = false;
                filterBucketId = intent.getIntExtra("filter_bucketid", 0);
            } else if (Intent.ACTION_VIEW.equalsIgnoreCase(action) || "com.android.camera.action.REVIEW".equalsIgnoreCase(action) || "com.android.JIGSA.action.VIEW".equalsIgnoreCase(action)) {
                //view action and review action to view
                viewAction = true;
                // The data URI and MIME type are read only for the view actions; in every other
                // flow they stay null.
                uri = intent.getData();
                type = intent.getType();
                boolean mediaUri = false;
                // The null check comes first because updateMediaUri reads the scheme and authority
                // of the URI.
                if (uri != null) {
                    mediaUri = updateMediaUri(uri);
                }
                if (mediaUri) {
                    AnalyticsLogger.logCamera();
                    indexId = ContentUris.parseId(uri);
                }
                if ("com.android.JIGSA.action.VIEW".equalsIgnoreCase(action)) {
                    jigsawView = true;
                }

            } else if ("action_xshare".equalsIgnoreCase(action)) {
                getContent = true;
                requestPic = false;
                // Unlike the puzzle flow, the share flow defaults to a ceiling of 300, the same
                // count ConfirmAction enforces before sharing.
                selectFloor = intent.getIntExtra("select_floor", 1);
                selectCeiling =
                    intent.getIntExtra("select_ceiling", 300);
            }
        }
    }

    /**
     * Returns true only for a content scheme with the MediaStore authority. It sets the field
     * rather than a local, so isMediaUri reports the same result, and nothing sets it back to
     * false.
     */
    private boolean updateMediaUri(Uri uri) {
        if ((ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && MediaStore.AUTHORITY.equals(uri.getAuthority()))) {
            mediaUri = true;
        }
        return mediaUri;
    }

    public long getIndexId() {
        return indexId;
    }

    public String getAction() {
        return action;
    }

    public boolean isGetContent() {
        return getContent;
    }

    public boolean isRequestPic() {
        return requestPic;
    }

    public boolean isJigsawView() {
        return jigsawView;
    }

    public int getSelectFloor() {
        return selectFloor;
    }

    public boolean isViewAction() {
        return viewAction;
    }

    public boolean isMediaUri() {
        return mediaUri;
    }

    public String getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public int getFilterBucketId() {
        return filterBucketId;
    }

    public int getSelectCeiling() {
        return selectCeiling;
    }


    /**
     * The previous list is cleared in place before being replaced, so any code still holding the
     * old reference sees it empty.
     */
    public static void setSelected(List<MediaItem> selected) {
        if (selectedItems != null) {
            selectedItems.clear();
        }
        selectedItems = selected;
    }

    /**
     * Returns null until setSelected has been called.
     */
    public static List<MediaItem> getSelected() {
        return selectedItems;
    }

    @Override
    public String toString() {
        return "ActionConfig{" +
                "isGetContent=" + getContent +
                ", isRequestPic=" + requestPic +
                ", isViewAction=" + viewAction +
                ", isJigsawView=" + jigsawView +
                ", mType='" + type + '\'' +
                ", mUri=" + uri +
                ", mAction='" + action + '\'' +
                ", mSelectLowerLimit=" + selectFloor +
                ", mSelectUpperLimit=" + selectCeiling +
                ", mFilterBucketId=" + filterBucketId +
                ", mIndexId=" + indexId +
                ", isMediaUri=" + mediaUri +
                ", isLimitStopActionModel=" + limitStopModel +
                '}';
    }
}
