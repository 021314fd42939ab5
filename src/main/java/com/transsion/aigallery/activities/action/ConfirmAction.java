/*
 * Confirm button handler for the action mode; its item list comes from
 * ActionModeController.updateTitle. When browsing, it queries the album's cluster state, reloads
 * the items and refreshes the selection. In picking flows it branches on the launch action. Plain
 * pick only sets the result code. Puzzle builds image URIs and starts the collage screen.
 * Add-to-album publishes the selection and sets the activity result. Share sends the selected
 * media to a share activity.
 */
package com.transsion.aigallery.activities.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.renleria.JigsawMainActivity;
import com.transsion.aigallery.R;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.main.MainApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConfirmAction extends ActionHandler {

    /**
     * Kept between executions and cleared before reuse, so each collage starts from an empty list.
     */
    private List<Uri> collageUris;
    public ConfirmAction(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        MediaDataManager dm = MainApp.getInstance().getDataManager();
        if (!config.isGetContent()) {
            if (dm.isClusterLoaded(host.getAlbum())) {
                dm.getClusterCount(host.getAlbum());
            } else {
                dm.getClusterStatus(host.getAlbum());
            }
            // Items are reloaded before the refresh so the fragment redraws the selection against
            // current data.
            host.loadItems();
            host.refresh();
        } else {
            final String action = config.getAction();
            if (Intent.ACTION_GET_CONTENT.equalsIgnoreCase(action) ||
                    Intent.ACTION_PICK.equalsIgnoreCase(action)) {
                // a plain pick only needs the result code set below
            } else if ("action_puzzle".equalsIgnoreCase(action)) {
                // A puzzle needs 2 to 9 items; 1 or 10 shows a tip and returns before any result
                // code is set.
                if (items.size() < 2 || items.size() > 9) {
                    Toast.makeText(activity, activity.getString(R.string.jigsaw_select_pic_tip), Toast.LENGTH_LONG).show();
                    return;
                }


                boolean containsVideo = containsVideo(items);
                // A single video anywhere in the selection cancels the collage.
                if (containsVideo) {
                    Toast.makeText(activity, activity.getString(R.string.collage_fail), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Base URI for external images; each media id is appended below.
                    Uri parse = Uri.parse("content://media/external/images/media");
                    if (collageUris == null) {
                        collageUris = new ArrayList<>();
                    } else {
                        collageUris.clear();
                    }

                    int mediaId = 0;
                    for (int i = 0; i < items.size(); i++) {
                        MediaItem mediaItem = items.get(i);
                        if (mediaItem.hasCluster()) {
                            mediaId = mediaItem.getCluster().get(0).getMediaId();
                        } else {
                            mediaId = mediaItem.getMediaId();
                        }
                        collageUris.add(Uri.withAppendedPath(parse, "" + mediaId));
                    }
                    Intent assemblyIntent = new Intent(activity, JigsawMainActivity.class);
                    assemblyIntent.putExtra("collage", (Serializable) collageUris);
                    assemblyIntent.putExtra("requestCode", 6);
                    activity.startActivity(assemblyIntent);
                }
            } else if ("action_add_photo_to_album".equalsIgnoreCase(action)) {
                // A copy is stored, so later changes to items do not alter what the caller reads.
                // setSelected also clears the list that was stored before.
                ActionConfig.setSelected(new ArrayList<>(items));
                Intent data = new Intent();
                // The result Intent carries no data; the selection travels through the static list
                // in ActionConfig.
                activity.setResult(Activity.RESULT_OK, data);
            } else if ("action_xshare".equalsIgnoreCase(action)) {
                shareViaXshare();
            }
            // Reached by every picking action except the puzzle branch's early returns.
            host.setResultCode(Activity.RESULT_OK);
        }
    }

    private void shareViaXshare() {
        // Returns without sharing when XShareMenu.isXShareMissing reports true.
        boolean xshareMissing = XShareMenu.isXShareMissing(activity);
        if (xshareMissing) {
            return;
        }
        int size = items.size();
        // More than 300 items (e.g. 301) shows a toast and nothing is sent; 300 matches the share
        // flow's default ceiling.
        if (size > 300) {
            Toast.makeText(activity, R.string.str_file_number_exceed, Toast.LENGTH_SHORT).show();

        } else {
            try {
                ArrayList<Uri> shareUris = new ArrayList<Uri>(size);
                Intent intent = new Intent();
                ComponentName xshareComponent = new ComponentName("com.infinix.xshare",
                        "com.infinix.xshare.SendActivity");
                intent.setComponent(xshareComponent);
                Uri uri;
                for (int i = 0; i < items.size(); i++) {
                    MediaItem item = items.get(i);
                    // Videos and images use different base content URIs from AppConfig; the media
                    // id is appended to whichever one applies.
                    if (item.isVideo()) {
                        uri = AppConfig.videoUri;
                    } else {
                        uri = AppConfig.imageUri;
                    }
                    shareUris.add(Uri.withAppendedPath(uri, "" + item.getMediaId()));
                }
                // SEND_MULTIPLE with a wildcard type, because the selection can mix images and
                // videos.
                intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                        .setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d("ActionRightMenu", "<xshare> start xshare SendActivity fail",
                        e);
            }

        }

    }

    /**
     * Returns at the first video it finds; an empty list gives false.
     */
    private boolean containsVideo(List<MediaItem> items) {
        int size = items.size();

        for (int i = 0; i < size; i++) {
            if (items.get(i).isVideo()) {
                return true;
            }
        }

        return false;
    }
}
