package com.jalrelor.cleaner.util;

import android.util.Log;

import com.jalrelor.cleaner.data.model.PictureItem;
import com.quaveto.ClusterInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PictureGroups {

    private static final String TAG = "a";
    /**
     *  Get marked pictures list
     */
    public static List<PictureItem> pictureListFromIds(Map<Integer, PictureItem> map, int[] result,
                                              int resultLength) {
        long startTime = System.currentTimeMillis();
        List<PictureItem> pictureItems = new LinkedList<>();

        // A null map gives an empty list. Otherwise result must hold at least resultLength
        // entries.
        if (map == null) {
            return pictureItems;
        }

        // Ids missing from the map are skipped. Every item that is found is marked as a side
        // effect, and the list order follows result.
        for (int i = 0; i < resultLength; i++) {
            int id = result[i];
            PictureItem item = map.get(id);
            if (item != null) {
                item.setMarked(true);
                pictureItems.add(item);
            }
        }
        Log.d(TAG, "<getBoxingPictureList> waste time = "
            + (System.currentTimeMillis() - startTime)
            + " count = "
            + resultLength);
        return pictureItems;
    }

    /**
     * <p>
     * Get marked picture cluster list.
     * <pre>
     * [special item //this item is a flag for cluster head
     * pictureItem
     * pictureItem
     * pictureItem
     * special item ...]
     * </pre>
     * </p>
     */

    public static List<PictureItem> clusterListFromGroups(Map<Integer, PictureItem> map, ClusterInfo[] cluster,
        int clusterLength) {
        long startTime = System.currentTimeMillis();
        List<PictureItem> pictureItems = new LinkedList<>();
        List<PictureItem> subList = new ArrayList<>();

        if (map == null) {
            return pictureItems;
        }

        // pictures missing from the map are skipped
        for (int i = 0; i < clusterLength; i++) {
            // Only the first group.count ids are read, so group.ids must hold at least that many.
            ClusterInfo group = cluster[i];
            int groupSize = group.count;

            // subList is reused for every group, so it is cleared here and its items are copied
            // into the result before the next group starts.
            subList.clear();
            for (int j = 0; j < groupSize; j++) {
                int id = group.ids[j];
                PictureItem item = map.get(id);
                if (item != null) {
                    item.setMarked(true);
                    // Only the item whose id equals representativeId is preselected. Every other item
                    // is reset to false, which clears flags left from earlier runs.
                    if (id == group.representativeId) {
                        item.setPreselected(true);
                    } else {
                        item.setPreselected(false);
                    }
                    subList.add(item);
                }
            }

            // A header PictureItem(true) is added only when at least one picture of the group was
            // found, so empty groups leave nothing. Example: groups with 3 and 2 found pictures
            // give header, 3 items, header, 2 items, which is 7 entries.
            if (subList.size() > 0) {
                pictureItems.add(new PictureItem(true));
                pictureItems.addAll(subList);
            }
        }
        Log.d(TAG, "<getBoxingClusterList> waste time = " + (System.currentTimeMillis() - startTime));
        return pictureItems;
    }
}
