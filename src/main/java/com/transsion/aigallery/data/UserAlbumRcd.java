/*
 * Serializable record of a user album, with bucket id, name, path and type fixed at construction
 * plus a checked state that can change later.
 */
package com.transsion.aigallery.data;

import java.io.Serializable;

public class UserAlbumRcd implements Serializable {
	private int bucketId;
	private String path;
	private String name;
	private int albumType;
	/**
	 * Starts at 0 and is not included in toString.
	 */
	private int checkedState;

	/**
	 * The arguments take name before path.
	 */
	public UserAlbumRcd(int bucketId, String name, String path, int albumType) {
		this.bucketId = bucketId;
		this.path = path;
		this.name = name;
		this.albumType = albumType;
	}

	int getBucketId() {
		return bucketId;
	}
	String getName() {
		return name;
	}
	String getPath() {
		return path;
	}
	int getAlbumType() {
		return albumType;
	}
	void setCheckedState(int state) {
		checkedState = state;
	}
	int getCheckedState() {
		return checkedState;
	}
	@Override
	public String toString() {
		return "UserAlbumRcd [mBucketId=" + bucketId + ", mPath=" + path + ", mName=" + name + ", mAlbumType=" + albumType;
	}
}
