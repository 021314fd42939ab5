/*
 * Adds a collage entry that is enabled only for 2 to 9 selected items. It refuses any selection
 * that contains a video. Otherwise it turns each item into a media content uri and launches the
 * jigsaw activity with request code 6. After that launch it sets result code -1 and refreshes the
 * host.
 */
package com.transsion.aigallery.activities.action;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renleria.JigsawMainActivity;
import com.transsion.aigallery.R;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PuzzleMenu extends SimpleMenu {

    public PuzzleMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void bindView(ViewGroup menuView) {
        super.bindView(menuView);
        ImageView ivIcon = menuView.findViewById(R.id.iv_icon);
        ivIcon.setImageResource(R.drawable.ic_puzzle);
        TextView tvTitle = menuView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.str_puzzle);
    }

    @Override
    protected void updateEnabled(ViewGroup menuView, int count) {
        // For example, counts of 1 and 10 disable the entry, while 2 and 9 enable it.
        if (isValidCount(count)) {
            menuView.setEnabled(true);
        } else {
            menuView.setEnabled(false);
        }
    }

    @Override
    protected void runAction(List<MediaItem> items) {
        if (containsVideo(items)) {
            Toast.makeText(activity, getString(R.string.collage_fail), Toast.LENGTH_LONG).show();
            return;
        }
        AnalyticsLogger.logCollage();
        Uri uri = Uri.parse("content://media/external/images/media");
        // The uri list is reused across runs and cleared each time, so it holds only the current
        // selection.
        if (selectedUris == null) {
            selectedUris = new ArrayList<>();
        } else {
            selectedUris.clear();
        }
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            // For a clustered item, its first cluster member stands for it.
            int id = item.hasCluster() ? item.getCluster().get(0).getMediaId() : item.getMediaId();
            Uri append = Uri.withAppendedPath(uri, "" + id);
            selectedUris.add(append);
        }
        final Intent intent = new Intent(activity, JigsawMainActivity.class);
        // The cast is needed for putExtra's Serializable overload; ArrayList implements
        // Serializable.
        intent.putExtra("collage", (Serializable) selectedUris);
        activity.startActivityForResult(intent, 6);
        // These run right after the launch call, without waiting for the collage result.
        host.setResultCode(-1);
        host.refresh();
    }

    private boolean containsVideo(List<MediaItem> items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            MediaItem item = items.get(i);
            if (item.isVideo()) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidCount(int selectedCount) {
        return selectedCount <= 9 && selectedCount >= 2;
    }

    /**
     * Built by runAction and shared with the launched intent.
     */
    private List<Uri> selectedUris;
}
