/*
 * An ordered group of burst media items built on MediaSet2, with lookup and removal by media id
 * and a current position.
 */
package com.transsion.aigallery.data;

import android.util.Log;

public class BurstGroup extends MediaSet2 {
	protected int currentIndex = 0;
	protected int groupId;

	public BurstGroup(int groupId) {
		this.groupId = groupId;
		currentIndex = 0;
	}

	/**
	 * Each non-null item is copied through MediaItem's copy constructor and null slots are
	 * dropped, so indexes can shift while currentIndex is kept unchanged.
	 */
	public BurstGroup copy() {
		BurstGroup newSet = new BurstGroup(groupId);
		int cnt = size();
		for (int i = 0; i < cnt; i++) {
			MediaItem item = get(i);
			if (item != null) {
				MediaItem newItem = new MediaItem(item);
				newSet.add(newItem);
			}
		}
		newSet.currentIndex = currentIndex;
		return newSet;
	}

	public void addHead(MediaItem item) {
		item.getParentId();
		size();
		add(0, item);
	}

	/**
	 * Only the first item with the id is removed; a miss logs an error and returns false.
	 */
	public boolean removeItemById(int itemId) {
		int cnt = size();
		for (int i = 0; i < cnt; i++) {
			MediaItem item = get(i);
			if (item != null) {
				if (item.getMediaId() == itemId) {
					remove(i);
					return true;
				}
			}
		}

		Log.e("AiGallery/BurstGroup", "<removeItemByItemId> [ERROR] fail to find item, itemId=" + itemId);
		return false;
	}

	public MediaItem findItemById(int itemId) {
		int cnt = size();
		for (int i = 0; i < cnt; i++) {
			MediaItem item = get(i);
			if (item != null) {
				if (item.getMediaId() == itemId) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * currentIndex starts at 0, and in this class only copy() changes it.
	 */
	public MediaItem getCurrentItem() {
		return get(currentIndex);
	}
}
