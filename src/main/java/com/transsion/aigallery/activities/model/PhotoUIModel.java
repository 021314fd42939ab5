/*
 * Drives PhotoPagerFragment's title, bar visibility and slide mode. It builds the toolbar title
 * from the first item's date and an address lookup. It toggles the bars through a firstLoad flag
 * that also reacts to system UI visibility changes. It enters an auto-scrolling mode when the
 * request type becomes 2 and leaves it when the type changes to anything else.
 */
package com.transsion.aigallery.activities.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.fragment.PhotoPagerFragment;
import com.transsion.aigallery.data.ChangeTracker;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.utils.DateUtils;

import java.util.List;
import java.util.Locale;

public class PhotoUIModel extends
        FragmentActionHost<PhotoPagerFragment> {
    /**
     * Read once when the model is created and passed as the second argument to getAddress.
     */
    private int dateFormatStyle = MediaDataManager.getCurrentSetCount();
    /**
     * True when the next toggle should hide the bars; onScrollIdle ignores visibility events while
     * it is true.
     */
    private boolean firstLoad = true;

    /**
     * Sunday first, so indexes 0 to 6; updateDateTitle indexes it with DateUtils.hourOfDay, which
     * must stay in that range.
     */
    private static int[] weekdayNames = new int[]{
            R.string.album_sunday,
            R.string.album_monday,
            R.string.album_tuesday,
            R.string.album_wednesday,
            R.string.album_thursday,
            R.string.album_friday,
            R.string.album_saturday,
    };

    public PhotoUIModel(Builder builder) {
        super(builder);
        fragment.setSystemUiListener((visibility) -> onScrollIdle(visibility));
    }


    private void onScrollIdle(int visibility) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this fires when the reported visibility has no flags set
        // after a toggle hid the bars; a detached fragment is skipped.
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE  && !firstLoad) {
            if (fragment.getContext() == null) {
                return;
            }
            toggleBars();
        }
    }

    public void showPosition(int pos) {
        if (pos != -1) {
            fragment.setCurrentPage(pos);
        }
    }

    public void updateDateTitle(List<MediaItem> set) {
        // Only the first item is used, so the list must not be empty. A null date result shows the
        // today string, "0" shows a weekday name, and any other result is used as is; the
        // description follows after two spaces when present.
        MediaItem screenNail = set.get(0);
        Context context = fragment.getContext();
        if (null == screenNail || null == context) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        Locale locale = context.getResources().getConfiguration().locale;
        String firTitle = DateUtils.formatDate(screenNail.getDateModify(), locale.getLanguage());
        String secTitle = getDescription(screenNail);
        if (firTitle == null) {
            firTitle = context.getResources()
                    .getString(R.string.album_today);
        } else if ("0".equals(firTitle)) {
            firTitle = context.getString(weekdayNames[DateUtils.hourOfDay]);
        }
        stringBuilder.append(firTitle).append("  ");
        if (!TextUtils.isEmpty(secTitle)) {
            stringBuilder.append(secTitle);
        }
        fragment.updateTitle(stringBuilder.toString());
    }

    @Override
    public void setResultCode(int code) {
        if (requestType != code) {
            requestType = code;
            // Entering mode 2 sets firstLoad so toggleBars hides the bars before auto-scroll
            // starts with 800; leaving stops scrolling first, and toggleBars then shows the bars.
            if (requestType == 2) {
                onModeEntered();
            } else {
                onModeExited();
            }
        }
    }

    private void onModeEntered() {
        firstLoad = true;
        toggleBars();
        fragment.startAutoScroll(800);
    }

    private void onModeExited() {
        fragment.stopAutoScroll();
        toggleBars();
    }


    /**
     * This is a three-way cycle. With firstLoad set, the bars are hidden and the flag is
     * cleared. In mode 2 the tap leaves the mode, which re-enters here and shows the bars.
     * Otherwise the bars are shown and firstLoad is set again.
     */
    public void toggleBars() {
        if (firstLoad) {
            firstLoad = false;
            fragment.hideBar();
        } else if (requestType == 2) {
            setResultCode(-1);
        } else {
            firstLoad = true;
            fragment.showBar();
        }
    }

    public void dismissPhotoInfo() {
        fragment.dismissDialogAndBack();
    }

    public void playVideo(MediaItem mediaItem) {
        fragment.playVideo(mediaItem);
    }

    public void launchRefocus(MediaItem mediaItem) {
        fragment.launchRefocus(mediaItem);
    }

    private String getDescription(MediaItem mediaItem) {
        if (mediaItem == null) {
            return null;
        }
        return ChangeTracker.getInstance().getHelper().getAddress(mediaItem.getMediaId(), dateFormatStyle);
    }

}
