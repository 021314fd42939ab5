/*
 * A list of media items with removal by id pair and bulk selection. selectAll and deselectAll go
 * through MediaItem, so stack heads also change every member of their group.
 */
package com.transsion.aigallery.data;

import android.util.Log;

import java.util.ArrayList;

/*
 * 媒体条目列表，提供删除及选中操作
 */
public class MediaSet2 extends ArrayList<MediaItem> {
    int removeMediaItem(MediaItem item) {
        int burstId = item.getBurstId();
        int mediaId = item.getMediaId();
        for (int i = 0; i < size(); ++i) {
            MediaItem curItem = this.get(i);
            assert curItem != null;
            // Both ids must match; only the first match is removed and 0 returned, or 12 when none
            // matches.
            if (curItem.getMediaId() == mediaId && curItem.getBurstId() == burstId) {
                this.remove(i);
                return 0;
            }
        }

        Log.i("AiGallery/MediaSet", "<removeMediaItem> [ERROR] fail to find item, id=" + mediaId);
        return 12;
    }

    void selectAll() {
        int count = size();
        for (int i = 0; i < count; ++i) {
            final MediaItem item = this.get(i);
            item.select();
        }
    }

    void deselectAll() {
        int count = size();
        for (int i = 0; i < count; ++i) {
            final MediaItem item = this.get(i);
            item.deselect();
        }
    }

    /**
     * Appends to outList without clearing it; only this list's own entries are tested, not their
     * group members.
     */
    void collectSelected(ArrayList<MediaItem> outList) {
        int count = size();
        for (int i = 0; i < count; ++i) {
            final MediaItem item = this.get(i);
            if (item.isSelected()) {
                outList.add(item);
            }
        }
    }
}
