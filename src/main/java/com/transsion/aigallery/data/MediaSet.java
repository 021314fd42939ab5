/*
 * Holds media items in a SparseArray keyed by burst id for items with a cluster and by media id
 * otherwise. add, remove and updateBurstHead pick the key the same way, so an item must keep its
 * cluster status between add and remove to be found again. Daily head items are refused with an
 * error log.
 */
package com.transsion.aigallery.data;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

public class MediaSet
{
    /** 以id为key存储item */
    SparseArray<MediaItem> items = new SparseArray<>(4096);

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public void add(MediaItem item) {
        if (item.isHead()) {
            Log.e("AiGallery/XMediaSet", "<appendItem> [ERROR] append daily head item");
            return;
        }

        // put replaces any item already stored under the same key.
        if (item.hasCluster()) {
            // 连拍项以burstId为key
            items.put(item.getBurstId(), item);
        }  else {
            // 其他项以mediaId为key
            items.put(item.getMediaId(), item);
        }
    }

    public MediaItem getAt(int index) {
        return items.valueAt(index);
    }

    public MediaItem getById(int id) {
        return items.get(id);
    }

    /**
     * Returns the selected items, in ascending key order.
     */
    public ArrayList<MediaItem> getBurstHeads() {
        ArrayList<MediaItem> albumList = new ArrayList<>();
        for (int i=0; i<items.size(); i++) {
            int mediaId = items.keyAt(i);
            MediaItem item = items.get(mediaId);
            if ((item != null) && item.isSelected()) {
                albumList.add(item);
            }
        }

        return albumList;
    }

    public void remove(MediaItem item) {
        if (item.hasCluster()) {
            items.remove(item.getBurstId());
        } else {
            items.remove(item.getMediaId());
        }
    }

    /**
     * 连拍头文件更新时，必须更新key为burstID的项
     * 当连拍子项为空时，删除该项
     * @param headItem 用当前头文件更新头文件表
     * @return 成功｜失败
     */
    boolean updateBurstHead(MediaItem headItem) {
        // An empty cluster removes the entry and succeeds; otherwise the head is replaced only if
        // an entry already exists under burstId, else false.
        int burstId = headItem.getBurstId();
        if (headItem.getCluster().size() <= 0) {
            items.remove(burstId);
            return true;
        }

        MediaItem oldHead = items.get(burstId);
        if (oldHead == null) {
            Log.e("AiGallery/XMediaSet", "<updateBurstItemHead> [ERROR] not found old burst head item, burstId=" + burstId);
            return false;
        }

        items.put(burstId, headItem);
        return true;
    }
}
