/*
 * Adds a share entry that is enabled for any positive count. It sends up to 300 selected items
 * through a system chooser as one multiple-stream intent. Larger selections show a toast and
 * nothing is sent. Each item is shared by its image or video MediaStore uri, or by its own content
 * uri when it has no media id.
 */
package com.transsion.aigallery.activities.action;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.transsion.aigallery.R;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.ArrayList;
import java.util.List;

public class ShareMenu extends SimpleMenu {

    public ShareMenu(FragmentActionHost host) {
        super(host);
    }

    /**
     * Builds one uri per item in list order, so the stream list holds exactly items.size()
     * entries.
     */
    private Intent buildShareIntent(List<MediaItem> items) {
        ArrayList<Uri> photos = new ArrayList<>(items.size());

        final Intent intent = new Intent();
        for (MediaItem item : items) {
            Uri uri = item.isVideo() ? AppConfig.VIDEO_CONTENT_URI : AppConfig.IMAGE_CONTENT_URI;
            // A media id of -1 means the item has no MediaStore row; share its own uri instead
            if (item.getMediaId() != -1) {
                photos.add(Uri.withAppendedPath(uri, "" + item.getMediaId()));
            } else {
                photos.add(item.getContentUri());
            }
        }
        // A wildcard type is used because the stream list can mix images and videos.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        intent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, photos);
        // A null title leaves the chooser with its default heading.
        return Intent.createChooser(intent, null);
    }


    @Override
    public void bindView(ViewGroup menuView) {
        super.bindView(menuView);
        ImageView ivIcon = menuView.findViewById(R.id.iv_icon);
        ivIcon.setImageResource(R.drawable.ic_share);
        TextView tvTitle = menuView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.str_share);
    }

    @Override
    protected void updateEnabled(ViewGroup menuView, int count) {
        if (count <= 0) {
            menuView.setEnabled(false);
        } else {
            menuView.setEnabled(true);
        }
    }

    @Override
    protected void runAction(List<MediaItem> items) {
        // For example, 300 items are shared, while 301 only show the toast.
        boolean fileTooMuch = items.size() > 300;
        if (fileTooMuch) {
            // Any earlier toast is cancelled first, so repeated taps replace one message rather
            // than queueing several.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(activity, R.string.str_file_number_exceed, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        AnalyticsLogger.logShare();
        final Intent intent = buildShareIntent(items);
        activity.startActivity(intent);
    }

    /**
     * Holds the last limit toast so that the next one can cancel it.
     */
    private Toast toast;
}
