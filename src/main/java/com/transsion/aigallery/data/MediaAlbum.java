/*
 * Holds one album's media items as a list of per-day MediaGroup clusters, kept in descending
 * compareDate order so that lookups, inserts and removals can binary-search by date. The album
 * also owns a map from id to item (including burst head items) and passes it to every day cluster
 * it creates or copies, so groups and album resolve ids against the same map. Adding and removing
 * items goes through the daily-cluster helpers, which create a cluster on first use of a date and
 * drop it once it is empty. Selection changes made per item or per day are followed by
 * updateAlbumSelection, which recomputes the album-wide allSelected flag from each day's
 * isBurstComplete state. getAlbumItem flattens the clusters into the lists a view consumes,
 * inserting each day's summary item ahead of that day's unfiltered items.
 */
package com.transsion.aigallery.data;

import android.util.Log;
import android.util.SparseArray;

import com.transsion.aigallery.main.AppConfig;
import com.transsion.aigallery.filesys.PathUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * it represents a virtual collection of media item
 */
public class MediaAlbum {

    private static final String TAG = "AiGallery/MediaAlbum";

    /**
     * Fixed at construction; removeMediaItem rejects any item whose own bucket id differs from
     * this value.
     */
    private int bucketId;                       //bucket ID
    private String name;                        //album name
    /**
     * Set once by the constructor and passed to every new MediaGroup; setName changes only name,
     * so this keeps the first name.
     */
    private String originalName;                //original album name
    private String path;                        //album path
    private int type;                           //album type
    private int group;                          //album group
    /**
     * Album-wide flag that is cached rather than computed on read; selectAll, unselectAll,
     * refreshSelection and updateAlbumSelection rewrite it, and clearAll resets it to false.
     */
    private boolean allSelected;                //specify whether all items in album is selected
    /**
     * Ordered so that a cluster comparing greater under XDate.compareDate sits at a lower index;
     * all three binary searches below depend on this order.
     */
    private ArrayList<MediaGroup> dayClusters;  //album items divided by daily cluster
    /**
     * Shared by reference with every MediaGroup built in insertIntoDailyCluster and cloneAlbum, so
     * entries added or removed here are seen by those groups.
     */
    private SparseArray<MediaItem> itemsById;   //store media item (include burst head item), itemId => mediaItem

    public MediaAlbum(int bucketId, String originalName, String albumPath, int type) {
        this.bucketId = bucketId;
        this.originalName = originalName;
        this.name = originalName;
        this.path = albumPath;
        this.type = type;
        this.allSelected = false;
        dayClusters = new ArrayList<>();
        itemsById = new SparseArray<>();
    }

    /**
     * Builds a deep copy: each item is copied with the MediaItem copy constructor, and each day
     * group is rebuilt by copyGroup against the new map, so the copy's groups point at the copied
     * items rather than at this album's items.
     */
    MediaAlbum cloneAlbum() {
        //create empty object
        MediaAlbum obj = new MediaAlbum(bucketId, name, originalName, type);

        //copy fields
        obj.bucketId = bucketId;
        // These assignments overwrite every value passed to the constructor above, so the order of
        // those constructor arguments has no effect on the result.
        obj.name = name;
        obj.originalName = originalName;
        obj.path = path;
        obj.type = type;
        obj.group = group;
        obj.allSelected = allSelected;

        //copy collections
        obj.itemsById = new SparseArray<>();
        // Walks the map by index with keyAt so that each copied item is stored under the same id
        // as the original.
        int cnt = itemsById.size();
        for (int i = 0; i < cnt; i++) {
            int itemId = itemsById.keyAt(i);
            MediaItem item = itemsById.get(itemId);
            MediaItem clone = new MediaItem(item);
            obj.itemsById.put(itemId, clone);
        }

        obj.dayClusters = new ArrayList<>();
        cnt = dayClusters.size();
        for (int i = 0; i < cnt; i++) {
            MediaGroup group = dayClusters.get(i);
            if (group != null) {
                MediaGroup clone = group.copyGroup(obj.itemsById);
                obj.dayClusters.add(clone);
            } else {
                // A null group is logged and left out, so the copy can hold fewer day clusters
                // than the source.
                Log.e(TAG, "<cloneAlbum> group [" + i + "] is empty");
            }
        }

        return obj;
    }

    //////////////////////// basic methods /////////////////////////////////
    void setGroup(int group) {
        this.group = group;
    }

    int getGroup() {
        return group;
    }

    // get bucket id
    int getBucketId() {
        return bucketId;
    }

    // get album type
    int getType() {
        return type;
    }

    // get album path
    String getPath() {
        return path;
    }

    // get album name
    String getName() {
        return name;
    }

    // set album name (only limit for user album)
    int setName(String name) {
        // Returns 2 for a null or empty name and 3 when type is not 1; in both cases name stays
        // unchanged. Returns 0 after renaming.
        if (name == null || name.length() <= 0) return 2;

        //non user-created album not support change name
        if (type != 1) {
            Log.e(TAG, String.format(Locale.getDefault(),
                    "<setAlbumName> [ERROR] non-user album dont support change name, %d", bucketId));
            return 3;
        }

        this.name = name;
        return 0;
    }

    /**
     * Clears each group before clearing the list, so the groups that are dropped are also emptied,
     * then empties the shared id map and resets the selection flag. Always returns 0.
     */
    int clearAll() {
        //clear all daily objects
        int size = dayClusters.size();
        for (int i = 0; i < size; i++) {
            MediaGroup set = dayClusters.get(i);
            set.clear();
        }

        dayClusters.clear();
        itemsById.clear();
        allSelected = false;

        return 0;
    }

    // get total media item count
    int getAllItemCount() {
        // Sums the sizes of the day groups, so it counts only what the groups hold; any extra
        // entries in itemsById are not counted.
        int allCount = 0;
        for (int i = 0; i < dayClusters.size(); i++) {
            MediaGroup ls = dayClusters.get(i);
            assert (ls != null);
            allCount += ls.size();
        }

        if (AppConfig.isDebug()) {
            Log.d(TAG, "<getAllItemCount> toatalCnt = " + allCount);
        }
        return allCount;
    }

    ///////////////////////////// 对 MediaItem 元素操作 /////////////////////////////////////
    // add media item to album
    int addMediaItem(MediaItem item) {
        // Always returns 0, because insertIntoDailyCluster has no failure path.
        return insertIntoDailyCluster(item);
    }

    // remove specified item from album
    int removeMediaItem(MediaItem item) {
        // Only an item from this album's bucket is accepted; any other returns 2 and changes
        // nothing.
        int itemAlbumId = item.getBucketId();
        if (itemAlbumId != bucketId) {
            //not belongs to album
            Log.e(TAG, String.format(Locale.getDefault(),
                    "<removeMediaItem> invalid param, albumBucketId=%d, itemBucketId=%d", bucketId, itemAlbumId));
            return 2;
        }

        //remove from day cluster
        int res = removeFromDailyCluster(item);

        //remove from burst entity info
        if (item.hasCluster()) {
            // The id map holds burst entries under the burst id, so the entry is removed with
            // getBurstId rather than with the media id.
            removeItemById(item.getBurstId());
        }

        return res;
    }

    boolean isEmpty() {
        // True when there are no day clusters; removeFromDailyCluster drops clusters that become
        // empty, so this also means no items are left.
        return (dayClusters.size() <= 0);
    }

    // get AlbumItem object
    AlbumItem getAlbumItem(MediaItem.MediaItemFilter filter) {

        //two lists: items only, and items with day summary items
        ArrayList<MediaItem> itemAllList = new ArrayList<>();
        // Gets each day's summary item placed ahead of that day's items, while itemAllList gets
        // the items alone.
        ArrayList<MediaItem> itemListAfterFilt = new ArrayList<>();

        int dayCnt = dayClusters.size();

        //for each day list
        for (int idx = 0; idx < dayCnt; idx++) {
            // get day cluster object
            MediaGroup ls = dayClusters.get(idx);
            PathUtils.checkNotNull(ls);
            int listCnt = ls.size();

            //fetch summary item
            if (listCnt <= 0) {
                // Empty days are skipped before the summary is read, so they add nothing to either
                // list.
                continue;
            }

            ls.getInfo();
            MediaItem dayInfo = ls.getSummary();

            //fetch all items include burst-item
            boolean hasHeadAdd = false;
            for (int i = 0; i < listCnt; i++) {
                MediaItem item = ls.get(i);
                PathUtils.checkNotNull(item);

                //filte file
                if (filter != null && filter.accept(item)) {
                    if (AppConfig.isDebug()) {
                        Log.d(TAG, "<getAlbumItem> filte item=" + item.getFilePath());
                    }
                    continue;
                }

                //add to list
                if (!hasHeadAdd) {
                    itemListAfterFilt.add(dayInfo);
                    hasHeadAdd = true;
                }

                itemAllList.add(item);
                itemListAfterFilt.add(item);
            }
        }

        //create representative data for album, choose the first item in album as representative item
        MediaItem representativeItem = itemAllList.size() > 0 ? itemAllList.get(0) : null;
        AlbumItem albumItem = new AlbumItem(bucketId, name, type, group, representativeItem, itemAllList, itemListAfterFilt);

        if (AppConfig.isDebug()) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "<getAlbumItem> name=%s, dayCnt=%d, clusterItemCnt=%d, allItemCnt=%d, itemType=%d, itemGroup=%d",
                    name, dayCnt, itemListAfterFilt.size(), itemAllList.size(), type, group));
        }

        return albumItem;
    }

    // find specified item from album
    MediaItem findItemById(int itemId) {
        // Scans linearly instead of using itemsById, and for each burst head it searches that
        // head's BurstGroup members before comparing the head's own media id, so a matching member
        // is returned ahead of the head.
        int dayCnt = dayClusters.size();
        for (int idx = 0; idx < dayCnt; idx++) {
            // get day object
            MediaGroup ls = dayClusters.get(idx);
            for (int i = 0; i < ls.size(); i++) {
                MediaItem item = ls.get(i);
                if (item.hasCluster()) {
                    MediaItem headItem = item;
                    BurstGroup set = headItem.getCluster();
                    if (set != null) {
                        MediaItem member = set.findItemById(itemId);
                        if (member != null) {
                            return member;
                        }
                    } else {
                        // A head item without a BurstGroup is only logged; the loop still goes on
                        // to compare the head's own media id.
                        Log.e(TAG, "<getAlbumItem> [WARNING] empty burst head item");
                    }
                }

                if (item != null && item.getMediaId() == itemId) {
                    return item;
                }
            }
        }

        return null;
    }

    MediaItem getItemById(int itemId) {
        // Looks up the shared map directly, unlike findItemById, so it finds only ids stored in
        // itemsById, such as burst heads stored under their burst id.
        return itemsById.get(itemId);
    }

    void removeItemById(int itemId) {
        itemsById.remove(itemId);
    }

    public void dump() {
        dumpAlbum();
    }

    //
    // select all items and sub-items
    //
    void selectAll() {
        // Selects through each day group and then sets the flag without checking the groups, so
        // the flag is true even when the album is empty.
        int size = dayClusters.size();
        for (int i = 0; i < size; i++) {
            MediaGroup ls = dayClusters.get(i);
            ls.selectAll();
        }
        allSelected = true;
    }

    //
    // unselect all items and sub-items
    //
    void unselectAll() {
        int size = dayClusters.size();
        for (int i = 0; i < size; i++) {
            MediaGroup ls = dayClusters.get(i);
            ls.deselectAll();
        }
        allSelected = false;
    }

    //
    // specify whether all items is selected
    //
    boolean isAllSelected() {
        return allSelected;
    }

    //
    // refresh album selection state
    //
    void refreshSelection() {
        // Unlike updateAlbumSelection, this also calls recalculateSummary on every day before
        // reading its state. The flag ends up true only if each day reports isBurstComplete, which
        // includes the case of no days.
        boolean allSelected = true;
        int size = dayClusters.size();
        for (int i = 0; i < size; i++) {
            MediaGroup ls = dayClusters.get(i);
            ls.recalculateSummary();
            if (!ls.isBurstComplete()) {
                allSelected = false;
            }
        }

        this.allSelected = allSelected;
    }

    //
    // collect all items of all day clusters
    //
    ArrayList<MediaItem> getAllMediaItems() {
        // Returns the items in cluster order without the day summary items and without applying
        // any filter; the caller owns the new list.
        ArrayList<MediaItem> list = new ArrayList<>();

        //for each day list
        int dayCnt = dayClusters.size();
        for (int idx = 0; idx < dayCnt; idx++) {
            MediaGroup ls = dayClusters.get(idx);
            PathUtils.checkNotNull(ls);
            int listCnt = ls.size();

            for (int i = 0; i < listCnt; i++) {
                MediaItem item = ls.get(i);
                PathUtils.checkNotNull(item);

                //add to list
                list.add(item);

            }
        }

        if (AppConfig.isDebug()) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "<getAllMediaItems> totalItemCnt=%d",
                    list.size()));
        }

        return list;
    }

    //
    // collect all items of all day clusters, keyed by media id
    //
    SparseArray<MediaItem> getAllMediaItemArray() {
        // Keyed by media id with an initial capacity of 4096; if two items share a media id, the
        // one met later in cluster order replaces the earlier one.
        SparseArray<MediaItem> array = new SparseArray<>(4096);

        //for each day list
        int dayCnt = dayClusters.size();
        for (int idx = 0; idx < dayCnt; idx++) {
            MediaGroup ls = dayClusters.get(idx);
            PathUtils.checkNotNull(ls);
            int listCnt = ls.size();

            for (int i = 0; i < listCnt; i++) {
                MediaItem item = ls.get(i);
                PathUtils.checkNotNull(item);

                //add to list
                array.put(item.getMediaId(), item);
            }
        }

        if (AppConfig.isDebug()) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "<getAllMediaItemArray> totalItemCnt=%d",
                    array.size()));
        }

        return array;
    }

    private void updateAlbumSelection() {
        //for each day list
        int dayCnt = dayClusters.size();
        // Stops at the first day that is not complete. If none stops it, i reaches dayCnt and the
        // album counts as all selected; with no days, i is 0 and dayCnt is 0, so the result is
        // true.
        boolean isAllSelected = false;
        int i = 0;
        for (; i < dayCnt; i++) {
            MediaGroup ls = dayClusters.get(i);
            boolean bRet = ls.isBurstComplete();
            if (!bRet) {
                break;
            }
        }

        if (i >= dayCnt) {
            isAllSelected = true;
        }

        // Only logs a change of state; the assignment below runs either way.
        if (isAllSelected != allSelected) {
            if (AppConfig.isDebug()) {
                Log.d(TAG, "<updateAlbumSelection> newSelection = " + isAllSelected);
            }
        }

        allSelected = isAllSelected;
    }

    private void dumpAlbum() {
        int dayCnt = dayClusters.size();
        int allItemCnt = 0;
        // Computes the item total first because it appears in the header line, before the per-day
        // lines are logged.
        for (int i = 0; i < dayClusters.size(); i++) {
            MediaGroup ls = dayClusters.get(i);
            assert (ls != null);
            allItemCnt += ls.size();
        }

        Log.i(TAG, "\r\n\r\n");
        Log.i(TAG, String.format(Locale.getDefault(),
                "======== Album: %s; BucketId=%d; (%d)days; (%d)Items ========", name, bucketId, dayCnt, allItemCnt));
        for (int idx = 0; idx < dayCnt; idx++) {
            MediaGroup ls = dayClusters.get(idx);
            // Each day's date comes from the group's own getInfo, while each item line shows that
            // item's modify date.
            XDate dt = ls.getInfo();
            int listCnt = ls.size();

            Log.i(TAG, String.format(Locale.getDefault(),
                    " -------- %04d-%02d-%02d (%d) --------", dt.year, dt.month, dt.day, listCnt));

            for (int i = 0; i < listCnt; i++) {
                MediaItem item = ls.get(i);

                String title = item.getTitle();
                XDate dateModify = item.getDateModify();

                Log.i(TAG, String.format(Locale.getDefault(),
                        " id=%d, %s, [%04d-%02d-%02d]",
                        item.getMediaId(), title, dateModify.year, dateModify.month, dateModify.day));
            }
        }
        Log.i(TAG, " ================================================");
    }

    /**
     * Copies selection state from another album's items onto this album's items. A burst item is
     * matched by its burst id and any other item by its media id, in both cases against the other
     * album's items keyed by media id. Items with no match keep their current state.
     */
    void syncSelectionFrom(MediaAlbum album) {
        final SparseArray<MediaItem> array = album.getAllMediaItemArray();
        final ArrayList<MediaItem> list = getAllMediaItems();
        for (int i = 0; i < list.size(); i++) {
            MediaItem item = list.get(i);

            //find corresponding items
            MediaItem item2 = null;
            if (item.hasCluster()) {
                item2 = array.get(item.getBurstId());
            } else {
                item2 = array.get(item.getMediaId());
            }

            //update selection state
            if (item2 != null) {
                if (item2.isSelected()) {
                    item.select();
                } else {
                    item.deselect();
                }
            }
        }

        // Both collections are new containers built just for this call, so clearing them does not
        // touch either album's clusters.
        array.clear();
        list.clear();
    }

    /**
     * Binary-searches the clusters for the item's modify date and, on a miss, inserts a new
     * cluster at index first, which keeps the list in order. Example with clusters [D3, D2, D1]
     * and a date D0 that compares below all of them: middle 1 gives compRes < 0 so first becomes
     * 2, middle 2 gives compRes < 0 so first becomes 3, first > last ends the search, and the new
     * cluster is appended at index 3.
     */
    private int insertIntoDailyCluster(MediaItem item) {
        boolean found = true;

        XDate dst = item.getDateModify();
        int cnt = dayClusters.size();
        int maxIndex = cnt - 1;
        int last = maxIndex;
        int first = 0;
        int middle = 0;
        // binary search over day clusters
        while (true) {
            // The maxIndex checks also end the loop at once for an empty list, where last starts
            // at -1, so found becomes false and first stays 0.
            if (first > last || first > maxIndex || last > maxIndex) {
                found = false;
                break;
            }

            middle = (last + first) >> 1;
            MediaGroup li = dayClusters.get(middle);

            int compRes = XDate.compareDate(dst, li.getInfo());
            if (compRes == 0) {
                break;
            } else if (compRes > 0) {
                // A date comparing greater than the middle cluster belongs at a lower index, which
                // matches the descending order of dayClusters.
                last = middle - 1;
            } else {
                first = middle + 1;
            }
        }

        if (found) {
            MediaGroup ls = dayClusters.get(middle);
            ls.insertItem(item);
        } else {
            // The new group receives the shared itemsById map, the album's bucket id and
            // originalName, and the item's date fields as its own key date.
            MediaGroup ls = new MediaGroup(itemsById, dst.year, dst.month, dst.day, dst.weekday, dst.timestamp, 0,
                    bucketId, originalName);
            ls.insertItem(item);
            dayClusters.add(first, ls);
        }

        return 0;
    }

    private int removeFromDailyCluster(MediaItem item) {
        int removeItemId = item.getMediaId();
        int burstId = item.getBurstId();

        XDate dst = item.getDateModify();
        // findDailyClusterIndex returns -1 only for an empty list; the range check here catches
        // that case.
        int idx = findDailyClusterIndex(dst);
        if (idx < 0 || idx >= dayClusters.size()) {
            Log.e(TAG, String.format(Locale.getDefault(), "<removeFromDailyCluster> not found dailySet, %d-%d-%d",
                    dst.year, dst.month, dst.day));
            return 2;
        }

        //get day cluster
        MediaGroup dlst = dayClusters.get(idx);
        int nRet = dlst.removeMediaItem(item);
        if (AppConfig.isDebug()) {
            Log.d(TAG, String.format(Locale.getDefault(),
                    "<removeFromDailyCluster> removeItemId=%d, res=0x%x", removeItemId, nRet));
        }

        //if all items removed in this cluster, remove daily cluster from album
        if (dlst.size() <= 0) {
            dayClusters.remove(idx);
            if (AppConfig.isDebug()) {
                Log.d(TAG, String.format(Locale.getDefault(),
                        "<removeFromDailyCluster> remove empty day cluster: %d-%d-%d", dst.year, dst.month, dst.day));
            }
        }

        return nRet;
    }

    /**
     * Same binary search as insertIntoDailyCluster but read-only: it returns the matching group,
     * or null when no cluster compares equal to dt.
     */
    private MediaGroup findDailyCluster(XDate dt) {
        MediaGroup li = null;
        int cnt = dayClusters.size();
        int maxIndex = cnt - 1;
        int first = 0;
        int last = maxIndex;
        while (first <= last && first <= maxIndex && last <= maxIndex) {
            int middle = (last + first) >> 1;

            li = dayClusters.get(middle);
            int compRes = XDate.compareDate(dt, li.getInfo());
            if (compRes == 0) {
                return li;
            } else if (compRes > 0) {
                last = middle - 1;
            } else {
                first = middle + 1;
            }
        }

        return null;
    }

    /**
     * Returns -1 only when the list is empty; otherwise it returns the last middle probed, which
     * is a match when the loop ended on compRes == 0.
     */
    private int findDailyClusterIndex(XDate dt) {
        int cnt = dayClusters.size();
        int maxIndex = cnt - 1;
        int first = 0;
        int last = maxIndex;
        int middle = -1;
        while (first <= last && first <= maxIndex && last <= maxIndex) {
            middle = (last + first) >> 1;

            MediaGroup li = dayClusters.get(middle);
            int compRes = XDate.compareDate(dt, li.getInfo());
            if (compRes == 0) {
                break;
            } else if (compRes > 0) {
                last = middle - 1;
            } else {
                first = middle + 1;
            }
        }

        return middle;
    }

    /**
     * Each day group adds its selected items to the caller's list, so that list is appended to and
     * not cleared first.
     */
    void selectFromList(ArrayList<MediaItem> selList) {
        int size = dayClusters.size();
        for (int i = 0; i < size; i++) {
            MediaGroup ls = dayClusters.get(i);
            ls.collectSelected(selList);
        }
    }

    int selectMediaItem(MediaItem item) {
        XDate usefulDate = null;
        MediaGroup ls = null;
        // A burst head is located by its cluster date and any other item by its modify date;
        // findDailyCluster needs the same date the item was filed under.
        if (item.isHead()) {
            usefulDate = item.getClusterDate();
        } else {
            usefulDate = item.getDateModify();
        }

        //find
        ls = findDailyCluster(usefulDate);
        if (ls == null) {
            //not found
            Log.e(TAG, String.format(Locale.getDefault(),
                    "<selectMediaItem> [ERROR] fail to found cluster date: %d-%d-%d",
                    usefulDate.year, usefulDate.month, usefulDate.day));
            // Returns 12 when no day matches that date, and nothing is selected.
            return 12;
        }

        //found
        if (!item.isHead()) {
            item.select();

            //check selection state
            int i = 0;
            // After the item is selected, checks whether every item of the day is now selected;
            // only then is the day's summary item selected too.
            for (; i < ls.size(); i++) {
                MediaItem curItem = ls.get(i);
                PathUtils.checkNotNull(curItem);
                if (!curItem.isSelected()) {
                    break;
                }
            }
            //all selected in this day
            if (i >= ls.size()) {
                MediaItem summaryItem = ls.getSummary();
                summaryItem.select();
                if (AppConfig.isDebug()) {
                    Log.d(TAG, String.format(Locale.getDefault(),
                            "<selectMediaItem> [Day]=%d-%d-%d, select file %s, select all day",
                            usefulDate.year, usefulDate.month, usefulDate.day, item.getFilePath()));
                }
            } else {
                if (AppConfig.isDebug()) {
                    Log.d(TAG, String.format(Locale.getDefault(),
                            "<selectMediaItem> [Day]=%d-%d-%d, select file %s",
                            usefulDate.year, usefulDate.month, usefulDate.day, item.getFilePath()));
                }
            }
        } else {
            // Selecting a burst head selects the whole day group instead of the head alone.
            ls.selectAll();
            if (AppConfig.isDebug()) {
                Log.d(TAG, String.format(Locale.getDefault(),
                        "<selectMediaItem> [Day]=%d-%d-%d, select all items",
                        usefulDate.year, usefulDate.month, usefulDate.day));
            }
        }

        // Called on both paths so that the album flag follows the day's new state.
        updateAlbumSelection();
        return 0;
    }

    int unselectMediaItem(MediaItem item) {
        XDate usefulDate = null;
        MediaGroup ls = null;
        if (item.isHead()) {
            usefulDate = item.getClusterDate();
        } else {
            usefulDate = item.getDateModify();
        }

        //find
        ls = findDailyCluster(usefulDate);
        if (ls == null) {
            //not found
            Log.e(TAG, String.format(Locale.getDefault(),
                    "<unselectMediaItem> [ERROR] fail to found cluster date: %d-%d-%d",
                    usefulDate.year, usefulDate.month, usefulDate.day));

            return 12;
        }

        //found
        if (item.isHead()) {
            // Deselecting a burst head clears the whole day group, the reverse of selectMediaItem.
            ls.deselectAll();

            if (AppConfig.isDebug()) {
                Log.d(TAG, String.format(Locale.getDefault(),
                        "<unselectMediaItem> [Day]=%d-%d-%d, unselect all items",
                        usefulDate.year, usefulDate.month, usefulDate.day));
            }
        } else {
            item.deselect();

            //unselect summary item
            MediaItem summaryItem = ls.getSummary();
            summaryItem.deselect();

            if (AppConfig.isDebug()) {
                Log.d(TAG, String.format(Locale.getDefault(),
                        "<unselectMediaItem> [Day]=%d-%d-%d, unselect file %s, unselect all day",
                        usefulDate.year, usefulDate.month, usefulDate.day, item.getFilePath()));
            }
        }

        updateAlbumSelection();
        return 0;
    }

    /**
     * Finds the current head in itemsById by the new head's burst id and returns false if it is
     * missing, has no cluster, or carries a different burst id. If the new head's cluster has no
     * members, the old head is removed from the album; otherwise the old head's BurstGroup is
     * cleared and replaced.
     */
    boolean updateBurstItemHead(MediaItem newHeadItem) {
        MediaItem oldHeadItem = getItemById(newHeadItem.getBurstId());
        if (oldHeadItem == null) {
            Log.e(TAG, "<updateBurstItemHead> [ERROR] not found burst head item");
            return false;
        }

        //const check
        if (!oldHeadItem.hasCluster()) {
            Log.e(TAG, "<updateBurstItemHead> [ERROR] found item is NOT burst head");
            return false;
        }
        if (oldHeadItem.getBurstId() != newHeadItem.getBurstId()) {
            Log.e(TAG, "<updateBurstItemHead> [ERROR] burst ID not same");
            return false;
        }

        //no members left, remove old head item
        if (newHeadItem.getCluster().size() <= 0) {
            // removeMediaItem also removes the head's itemsById entry, because the head has a
            // cluster.
            removeMediaItem(oldHeadItem);
            if (AppConfig.isDebug()) {
                Log.d(TAG, "<updateBurstItemHead> remove old burst head item");
            }
        } else {
            BurstGroup oldEntity = oldHeadItem.getCluster();
            BurstGroup newEntity = newHeadItem.getCluster();

            //replace old members with a copy of the new ones
            oldEntity.clear();
            oldHeadItem.setCluster(newEntity.copy());

            if (AppConfig.isDebug()) {
                Log.d(TAG, "<updateBurstItemHead> replace old burst head item");
            }
        }

        return true;
    }
}
