/*
 * Starts GalleryActivity for a result in add-photo-to-album mode, passing the host's bucket id,
 * which ActionConfig reads as filter_bucketid.
 */
package com.transsion.aigallery.activities.action;

import android.content.Intent;

import com.transsion.aigallery.activities.GalleryActivity;

public class SelectAlbumAction extends ActionHandler {
    public SelectAlbumAction(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("filter_bucketid", host.getBucketId());
        intent.setAction("action_add_photo_to_album");
        host.startForResult(intent, 10);
    }
}
