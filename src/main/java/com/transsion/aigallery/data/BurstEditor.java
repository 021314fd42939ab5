/*
 * Edits one burst group on the worker provided by ClusterOperator. Items whose media ids appear in
 * the reserved set are renamed to their note names and re-registered, and every other member is
 * deleted from disk and from the media database. startRun checks its inputs, stores the context,
 * group head, reserved set and listener, and calls begin(). run() then walks the group, reports
 * each item to the listener, and ends with one done or interrupted callback carrying a copy of the
 * head. stopRun, which run also calls itself, waits for the worker and drops the reserved set and
 * the head.
 */
package com.transsion.aigallery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.transsion.aigallery.filesys.FileManager;
import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BurstEditor extends ClusterOperator {
	private MediaItem albumItem;
	private SparseArray<MediaItem> reserveItems;
	private BurstEditorListener listener;

	/**
	 * Callbacks come from run(); result is 0 for success, 4106 for a failed rename and 4105 for a
	 * failed delete.
	 */
	interface BurstEditorListener {
		void onPrepare(int totalCnt);

		void onEditInterrupted(int result, int totalCnt, MediaItem albumItem, List<MediaItem> reservedItem);

		void onItemRenamed(int result, int index, int totalCnt, MediaItem reservedItem);

		void onItemDeleted(int result, int index, int totalCnt, MediaItem deletedItem);

		void onBurstEditDone(int result, int totalCnt, MediaItem albumItem, List<MediaItem> reservedItem);
	}

	/**
	 * Returns 2 when the item has no non-empty cluster or nothing is reserved, and 0 otherwise;
	 * the keys of reservedItems are media ids.
	 */
	int startRun(Context context, MediaItem item, SparseArray<MediaItem> reservedItems, BurstEditorListener listener) {
		BurstGroup burstGroup = item.getCluster();
		if (burstGroup == null || burstGroup.size() <= 0) {
			Log.e("AiGallery/BurstEditor", "<startRun> [ERROR] invalid param, not burst group head item");
			return 2;
		}
		if (reservedItems == null || reservedItems.size() <= 0) {
			Log.e("AiGallery/BurstEditor", "<startRun> [ERROR] no reserve items");
			return 2;
		}
		this.context = context;
		resolver = this.context.getContentResolver();
		albumItem = item;
		this.reserveItems = reservedItems;
		this.listener = listener;
		PathUtils.checkNotNull(resolver);
		PathUtils.checkNotNull(this.listener);
		if (AppConfig.isDebug()) {
			Log.d("AiGallery/BurstEditor", "<startRun> start editing..., totalItem=" + burstGroup.size()
					+ ", renameCnt=" + this.reserveItems.size());
		}
		begin();
		return 0;
	}

	public int stopRun() {
		stopAndWait();
		if (reserveItems != null) {
			reserveItems.clear();
			reserveItems = null;
		}
		albumItem = null;
		return 0;
	}

	@Override
	public void run() {
		// albumItem and reserveItems are read here because stopRun near the end sets them to null,
		// so nothing after that call may touch them.
		BurstGroup burstGroup = albumItem.getCluster();
		ArrayList<MediaItem> deletedItems = new ArrayList<>();
		ArrayList<MediaItem> renamedItems = new ArrayList<>();
		ArrayList<MediaItem> newItems = new ArrayList<>();
		boolean bFinished = false;
		int result = 0;
		int totalCnt = burstGroup.size();
		reserveItems.size();
		MediaItem newAlbum = new MediaItem(albumItem);
		if (AppConfig.isDebug()) {
			Log.d("AiGallery/BurstEditor", "<run> ==>Enter, Burst Editing begin...");
		}
		long timeStart = System.currentTimeMillis();
		if (listener != null) {
			listener.onPrepare(totalCnt);
		}
		// Clearing running stops the loop before the next item, leaving later members unprocessed.
		for (int cnt = 0; cnt < totalCnt && running; cnt++) {
			MediaItem item = burstGroup.get(cnt);
			PathUtils.checkNotNull(item);
			// Only the key matters here; any non-null value marks the item to keep.
			if (reserveItems.get(item.getMediaId()) != null) {
				MediaItem newItem = renameItem(resolver, item);
				if (newItem != null) {
					renamedItems.add(item);
					// Only items handled successfully leave newAlbum's cluster, so the members
					// left in it are the ones that failed or were not reached.
					newAlbum.getCluster().removeItemById(item.getMediaId());
					newItems.add(newItem);
				}
				result = (newItem != null) ? 0 : 4106;
				if (listener != null) {
					listener.onItemRenamed(result, cnt, totalCnt, item);
				}
				if (AppConfig.isDebug()) {
					Log.d("AiGallery/BurstEditor", "<run> rename item, res=" + result + ", path=" + item.getFilePath());
				}
			}
			else {
				boolean ret = deleteItem(resolver, item);
				if (ret) {
					deletedItems.add(item);
					newAlbum.getCluster().removeItemById(item.getMediaId());
				}
				result = (ret) ? 0 : 4105;
				if (listener != null) {
					listener.onItemDeleted(result, cnt, totalCnt, item);
				}
				if (AppConfig.isDebug()) {
					Log.d("AiGallery/BurstEditor", "<run> delete item, res=" + result + ", path=" + item.getFilePath());
				}
			}
		}
		long timeEnd = System.currentTimeMillis();
		if (AppConfig.isDebug()) {
			Log.d("AiGallery/BurstEditor", String.format(Locale.getDefault(),
					"<run> burst editing finished, totalTim=%dms, delCnt=%d, renameCnt=%d",
					timeEnd - timeStart,
					deletedItems.size(),
					renamedItems.size()));
		}
		// finishedNormally() picks onBurstEditDone or onEditInterrupted. Both get the same arguments.
		bFinished = finishedNormally();
		// The final callback always reports 0, since per-item failures were already reported
		// through onItemRenamed and onItemDeleted.
		result = 0;
		running = false;
		stopRun();
		if (listener != null) {
			if (bFinished) {
				listener.onBurstEditDone(result, totalCnt, newAlbum, newItems);
			}
			else {
				listener.onEditInterrupted(result, totalCnt, newAlbum, newItems);
			}
		}
		renamedItems.clear();
		deletedItems.clear();
		newItems.clear();
		if (AppConfig.isDebug()) {
			Log.d("AiGallery/BurstEditor", "<run> <==Exit, burst editing thread end.");
		}
	}

	/**
	 * A head item is never deleted. For an item with a cluster, every member file is deleted.
	 * Members whose file deletion fails are skipped. The result is that of the last record
	 * removed, or false if none was removed.
	 */
	static boolean deleteItem(ContentResolver resolver, MediaItem item) {
		if (item.isHead()) {
			return false;
		}

		BurstGroup burstGroup = item.getCluster();
		if (burstGroup != null) {
			boolean res = false;
			int cnt = burstGroup.size();
			for (int i = 0; i < cnt; i++) {
				MediaItem curItem = burstGroup.get(i);
				PathUtils.checkNotNull(curItem);
				if (!FileManager.deleteFile(curItem.getFilePath())) {
					continue;
				}
				if (curItem.isVideo()) {
					res = MediaDB.deleteVideoItem(resolver, curItem.getMediaId());
				}
				else {
					res = MediaDB.deleteImageItem(resolver, curItem.getMediaId());
				}
			}
			return res;
		}
		// The file is removed before its record, so a failed file deletion leaves the media entry
		// in place.
		if (!FileManager.deleteFile(item.getFilePath())) {
			return false;
		}
		if (item.isVideo()) {
			return MediaDB.deleteVideoItem(resolver, item.getMediaId());
		}
		return MediaDB.deleteImageItem(resolver, item.getMediaId());
	}

	/**
	 * Returns null for a head, a video, an item with a cluster, or when the copy fails. The note
	 * gives the new file name and the tag its directory, so tag "/sdcard/DCIM" with note
	 * "IMG_1.jpg" yields "/sdcard/DCIM/IMG_1.jpg". The old image record is deleted, and a copy of
	 * the item with the new path is inserted.
	 */
	static MediaItem renameItem(ContentResolver resolver, MediaItem item) {
		if (item.isHead()) {
			return null;
		}
		if (item.isVideo()) {
			return null;
		}
		if (item.hasCluster()) {
			return null;
		}
		String newName = item.getNote();
		if (!FileManager.copyFileTo(item.getFilePath(), newName)) {
			return null;
		}
		MediaDB.deleteImageItem(resolver, item.getMediaId());
		MediaItem newItem = new MediaItem(item);
		String newPath = item.getTag() + "/" + newName;
		newItem.setFilePath(newPath);
		MediaDB.insertImageItem(resolver, newItem);
		return newItem;
	}
}
