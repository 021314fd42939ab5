/*
 * Holds one album for display: its bucket id, name, type, cover item, the media in it and the
 * current selection, plus grid column and row counts for layout. The list fields keep the caller's
 * own lists, so clearItems empties those same lists.
 */
package com.transsion.aigallery.data;

import com.transsion.aigallery.filesys.PathUtils;

import java.util.ArrayList;

public class AlbumItem extends MediaItemBase {

	private int mColumnCount;
	private int mRowCount;
	private ArrayList<MediaItem> mediaItems;
	private ArrayList<MediaItem> selectedItems;
	private int bucketId;
	private String albumName;
	private int albumType;
	private MediaItem coverItem;

	public AlbumItem(int bucketId, String name, int albumType, int columnCount, MediaItem coverItem,
			ArrayList<MediaItem> mediaItems, ArrayList<MediaItem> selectedItems) {
		this.bucketId = bucketId;
		this.albumName = name;
		this.albumType = albumType;
		this.mColumnCount = columnCount;
		this.coverItem = coverItem;
		this.mediaItems = mediaItems;
		this.selectedItems = selectedItems;
	}

	/**
	 * Layout-only album: the lists, cover and name stay null, and bucketId stays 0.
	 */
	public AlbumItem(int type, int columnCnt, int rowCnt) {
		albumType = type;
		mColumnCount = columnCnt;
		mRowCount = rowCnt;
	}

	public void clearItems() {
		if (mediaItems != null) {
			mediaItems.clear();
		}
		if (selectedItems != null) {
			selectedItems.clear();
		}
	}

	public int getColumnCount() {
		return mColumnCount;
	}

	public int getRowCount() {
		return mRowCount;
	}

	public int getBucketId() {
		return this.bucketId;
	}

	/**
	 * The stored name passes through PathUtils.wrapForBidi on every read, while toString shows it
	 * unwrapped.
	 */
	public String getAlbumName() {
		return PathUtils.wrapForBidi(albumName);
	}

	public int getAlbumType() {
		return albumType;
	}

	public ArrayList<MediaItem> getMediaItems() {
		return mediaItems;
	}

	public ArrayList<MediaItem> getSelectedItems() {
		return selectedItems;
	}
	public MediaItem getCoverItem() {
		return coverItem;
	}

	/**
	 * Matches by media id within selectedItems only, not mediaItems, so it needs selectedItems to
	 * be set, which only the first constructor does. For example, a selection whose second item
	 * has the same id gives 1, and no match gives -1.
	 */
	public int indexOfItem(MediaItem item) {
		int pathHash = item.getMediaId();

		for (int i = 0; i < selectedItems.size(); i++) {
			MediaItem albumItem = selectedItems.get(i);
			if (albumItem.getMediaId() == pathHash)
				return i;
		}
		return -1;

	}

	@Override
	public String toString() {
		if (coverItem == null)
			return "AlbumItem{" + "mMediaItemList=" + mediaItems + ", mBucketId=" + bucketId + ", mAlbumName='" + albumName + '\''
					+ ", mCoverItem=" + "null}";
		else
			return "AlbumItem{" + "mMediaItemList=" + mediaItems + ", mBucketId=" + bucketId + ", mAlbumName='" + albumName + '\''
					+ ", mCoverItem=" + coverItem + '}';
	}
}
