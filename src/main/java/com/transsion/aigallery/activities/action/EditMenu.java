/*
 * Adds an edit entry that opens the image editor for the first selected item. The entry is
 * disabled whenever any selected item is a video. Images whose width or height is below 64 are
 * refused with a toast. Otherwise the editor receives a media content uri together with the item's
 * rotation, under request code 4.
 */
package com.transsion.aigallery.activities.action;

import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.ImgEditActivity;
import com.transsion.aigallery.R;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.io.IOException;
import java.util.List;

public class EditMenu extends SimpleMenu {

    public EditMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void bindView(ViewGroup menuView) {
        super.bindView(menuView);
        ImageView ivIcon = menuView.findViewById(R.id.iv_icon);
        ivIcon.setImageResource(R.drawable.ic_edit_a);
        TextView tvTitle = menuView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.str_edit);
    }

    @Override
    protected void updateEnabled(ViewGroup menuView, int count) {
        // The count argument is ignored; only the presence of a video decides whether the entry is
        // enabled.
        boolean hasVideo = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isVideo()) {
                hasVideo = true;
                break;
            }
        }
        menuView.setEnabled(!hasVideo);
    }

    @Override
    protected void runAction(List<MediaItem> items) {
        if (isTooSmall(items.get(0))) {
            Toast.makeText(activity, activity.getString(R.string.fail_to_load_image), Toast.LENGTH_SHORT).show();
            return;
        }
        // The media id is appended to this base uri below.
        Uri uri = Uri.parse("content://media/external/images/media");
        final Intent intent = new Intent(activity, ImgEditActivity.class);
        try {
            AnalyticsLogger.logEdit();
            MediaItem item = items.get(0);
            // A clustered item is edited through the media id of its first cluster member.
            uri = Uri.withAppendedPath(uri, "" + (item.hasCluster() ? item.getCluster().get(0).getMediaId()
                    : item.getMediaId()));
            intent.setData(uri);
            intent.putExtra("orientation", items.get(0).getRotation());
            intent.putExtra("mainMenu", false);
            // Any exception while the intent is built or started is only logged, so a failed
            // launch leaves the screen unchanged.
            host.startForResult(intent, 4);
        } catch (Exception e) {
            Log.d("AIGallery/EditMenu", "<onClick> clean_text fail", e);
        }
    }

    /**
     * Uses the stored size and falls back to EXIF tags when either dimension is 0. For example, a
     * 50x100 image returns true. A missing tag makes Integer.valueOf throw NumberFormatException.
     * That, or an unreadable file, returns false, so editing is allowed when the size cannot be
     * learned.
     */
    private boolean isTooSmall(MediaItem item) {
        int height = item.getHeight();
        int width = item.getWidth();
        if (height == 0 || width == 0) {
            try {
                String filePath = item.getFilePath();
                ExifInterface exifInterface = new ExifInterface(filePath);
                width = Integer.valueOf(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                height = Integer.valueOf(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        }
        return width < 64 || height < 64;
    }
}
