/*
 * Bottom-menu entry that adds the selected items to another album. updateEnabled turns it on only
 * when something is selected and more than one album exists. runAction lists every album except
 * the one holding the first selected item, then shows a single-choice dialog. The choice starts a
 * cluster append in the data manager, whose callbacks open, advance and close a progress dialog.
 */
package com.transsion.aigallery.activities.action;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.dialog.OptionDialogFragment;
import com.transsion.aigallery.activities.dialog.ProgressDialogFragment;
import com.transsion.aigallery.data.AlbumItem;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.AnalyticsLogger;

import java.util.Iterator;
import java.util.List;

public class AddToAlbumAction extends SimpleMenu {
    public AddToAlbumAction(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void bindView(ViewGroup group) {
        super.bindView(group);
        ((ImageView)group.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_add);
        ((TextView)group.findViewById(R.id.tv_title)).setText(R.string.str_add);
    }

    @Override
    protected void updateEnabled(ViewGroup group, int count) {
        if (count > 0) {
            MediaDataManager dm = MainApp.getInstance().getDataManager();
            List<AlbumItem> clusters = dm.getAlbumList((MediaItem.MediaItemFilter)null);
            // At least two albums are needed because runAction removes the source album; with only
            // one album the dialog would have no choices.
            if (clusters.size() > 1) {
                group.setEnabled(true);
                return;
            }
        }
        group.setEnabled(false);
    }

    @Override
    protected void runAction(List<MediaItem> items) {
        MediaDataManager dm = MainApp.getInstance().getDataManager();
        if (items != null && items.size() > 0) {
            // Fetched fresh with a null filter each time, so the list reflects albums that exist
            // now.
            List<AlbumItem> clusters = dm.getAlbumList((MediaItem.MediaItemFilter)null);
            //remove the album the items are in from the album list
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                clusters.removeIf((AlbumItem album)-> {
                    // Only the first item's bucket is compared. If the selection spans several
                    // albums, only the first item's album is excluded.
                    return album.getBucketId() == items.get(0).getBucketId();
                });
            } else {
                Iterator<AlbumItem> i = clusters.iterator();
                while (i.hasNext()) {
                    if (i.next().getBucketId() == items.get(0).getBucketId()) {
                        i.remove();
                    }
                }
            }

            // The names are built in the same order as clusters, so the dialog's chosen index maps
            // straight back to an album.
            String[] names = new String[clusters.size()];
            for (int idx = 0; idx < clusters.size(); idx++) {
                names[idx] = clusters.get(idx).getAlbumName();
            }
            OptionDialogFragment.newInstance()
                    .setTitle(getString(R.string.str_add_to_album))
                    .setLabels(names)
                    .setCheckedIndexAndListener(-1, which->addItemsToAlbum(clusters, dm, items, which))
                    .showSafely(getFragmentManager());
        }
    }

    /**
     * which indexes the filtered clusters list that the dialog lambda captured, not the unfiltered
     * album list.
     */
    private void addItemsToAlbum(List<AlbumItem> clusters, MediaDataManager dm, List<MediaItem> items, int which) {
        AnalyticsLogger.logAddToAlbum();
        // The OK result is set before the append runs, whatever the outcome turns out to be.
        host.setResultCode(Activity.RESULT_OK);
        int bucketId = clusters.get(which).getBucketId();
        dm.startClusterAppend(host.getAlbum(), bucketId, items, new MediaDataManager.ClusterAppendCallback() {
            @Override
            public void onPrepare(int total) {
                // The dialog's maximum is the total the data manager reports. It cannot be
                // cancelled, so the user waits for onDone.
                ProgressDialogFragment.newInstance()
                    .setTitle(getString(R.string.str_add_to_album))
                    .setMax(total)
                    .setCancelable(false, null)
                    .showNowSafely(getFragmentManager());
            }

            @Override
            public void onItemAppended(int cluster, int index, int ret) {
                // index counts from zero, so +1 turns it into a count of items done, e.g. index 0
                // shows 1 of total.
                ProgressDialogFragment.updateProgress(getFragmentManager(), index + 1);
            }

            @Override
            public void onDone(int error, int total) {
                ProgressDialogFragment.dismissDialog(getFragmentManager());
                // A non-zero error code shows a toast with the total formatted into the message;
                // the dialog is dismissed either way.
                if (0 != error) {
                    Toast.makeText(activity,
                        getString(R.string.album_append_fail, total), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
