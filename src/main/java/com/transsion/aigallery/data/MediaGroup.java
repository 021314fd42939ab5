/*
 * Keeps media items in the order set by compareItems, together with a summary item that carries
 * the group's date and item count and stands for whole-group selection. The burst map is supplied
 * by the caller. Items that head a cluster are registered in it by burst id, and removing a burst
 * member looks up its head there. copyGroup builds a deep copy of the items that uses the map it
 * is given.
 */
package com.transsion.aigallery.data;

import android.util.Log;
import android.util.SparseArray;

/**
 * Group of media items with a summary item; items that head a burst are also kept in the shared burst map.
 */
public class MediaGroup extends MediaSet2 {
    /**
     * MODE_NONE has no initializer, so it is 0. None of the three constants is final.
     */
    public static int MODE_NONE;
    public static int MODE_SINGLE       = 1;
    public static int MODE_BURST        = 2;

    protected XDate info;
    /**
     * Maps a burst id to its head item. It is taken from the constructor argument, so groups built
     * with the same map share its entries.
     */
    private SparseArray<MediaItem> burstItems = null;
    private int mode;
    private MediaItem summary;

    public MediaGroup(SparseArray<MediaItem> items) {
        this.burstItems = items;
    }

    public MediaGroup(SparseArray<MediaItem> items, int year, int month, int day, int dayOfWeek, long timestamp, int mediaId, int burstId, String bucketName) {
        this.burstItems = items;

        this.info = new XDate(year, month, day, dayOfWeek, timestamp);

        this.mode = MODE_NONE;
        this.summary = new MediaItem(year, month, day, dayOfWeek, timestamp, mediaId, burstId, bucketName);
    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Mode, date, summary and every non-null item are copied as new objects. The items are
     * appended with add in their current order, so no entries go into the new group's burst map
     * here.
     */
    public MediaGroup copyGroup(SparseArray<MediaItem> items) {
        MediaGroup group = new MediaGroup(items);

        group.mode = this.mode;
        group.info = new XDate(this.info);
        group.summary = new MediaItem(this.summary);

        for (int i = 0; i < size(); i++) {
            MediaItem item = get(i);

            if (item != null) {
                group.add(new MediaItem(item));
            }
        }
        return group;
    }

    // basic information
    public XDate getInfo() {
        return info;
    }

    public MediaItem getSummary() {
        return summary;
    }

    /**
     * Equal timestamps are split by media id. For example, ids 5 and 9 give -1, while 9 and 5, or
     * two equal ids, give 1.
     */
    int compareItems(MediaItem item0, MediaItem item1) {
        int ret = XDate.compareTimestamp(item0.getDateModify(), item1.getDateModify());

        if (ret == 0) {
            ret = (item0.getMediaId() < item1.getMediaId()) ? -1 : 1;
        }

        return ret;
    }

    void insertItem(MediaItem itemInfo) {
        itemInfo.getDateModify();
        itemInfo.getBurstId();

        // Binary search for the insert index. Items that compare positive against a member go
        // before it. For example, in a group of three where the new item compares positive against
        // all: mid is 1, so shigh becomes 0; mid is 0, so shigh becomes -1; slow stays 0 and the
        // item goes first.
        int mid = 0;
        int slow = 0;
        int shigh = size() - 1;

        // binary search for the insert position
        while (slow <= shigh) {
            if (slow > shigh || slow > (size() - 1) || shigh > (size() - 1)) {
                break;
            }

            mid = (slow + shigh) >> 1;

            int result = compareItems(itemInfo, get(mid));
            if (result == 0) {
                slow = mid;
                break;
            } else if (result > 0) {
                shigh = mid - 1;
            } else {
                slow = mid + 1;
            }
        }

        add(slow, itemInfo);
        // A head with a cluster is registered under its burst id, replacing any earlier head with
        // that id, and the summary count is updated to the new size.
        if (itemInfo.hasCluster()) {
            burstItems.put(itemInfo.getBurstId(), itemInfo);
        }
        summary.setClusterItemCnt(size());
    }

    @Override
    int removeMediaItem(MediaItem item) {
        int bid = item.getBurstId();

        // Items with burst id 0, or that head a cluster, leave the group itself. Other burst
        // members are removed from their head's cluster, and 12 is returned when no head is
        // registered for the id.
        if (bid == 0 || item.hasCluster()) {
            int ret = super.removeMediaItem(item);
            summary.setClusterItemCnt(size());

            return ret;
        }

        // a burst member is removed from its burst head's cluster
        MediaItem itemHead = burstItems.get(bid);
        if (itemHead != null) {
            return itemHead.getCluster().removeMediaItem(item);
        } else {
            Log.e("AiGallery/MediaGroup", "<removeMediaItem> [ERROR] fail to find burst item, file=" + item.getFilePath());
        }

        return 12;
    }

    // summary selection operations

    @Override
    void selectAll() {
        // The summary follows whole-group selection, so selecting or deselecting all items also
        // selects or deselects the summary.
        super.selectAll();
        summary.select();
    }

    @Override
    void deselectAll() {
        super.deselectAll();
        summary.deselect();
    }

    /**
     * Reports the summary's selection state, which recalculateSummary or the select and deselect
     * methods keep in step with the items.
     */
    boolean isBurstComplete() {
        return summary.isSelected();
    }

    /**
     * The summary stays selected only when every item is selected. For an empty group the loop
     * does not run, so the summary ends up selected.
     */
    void recalculateSummary() {
        int cnt = size();
        summary.select();

        for (int i = 0; i < cnt; i++) {
            MediaItem item = get(i);

            if (!item.isSelected()) {
                summary.deselect();
            }
        }
    }
}
