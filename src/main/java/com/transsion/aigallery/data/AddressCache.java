/*
 * Keeps an in-memory map from image id to address text for one language, backed by the AddressDB
 * table. Each read or write first checks whether the database's last loaded language differs from
 * the requested one; if so, it drops the map and reloads that language's column. Writes then go to
 * both the map and the database. pruneCache deletes entries whose ids the given media set no
 * longer holds, and all three paths run under the shared static LOCK.
 */
package com.transsion.aigallery.data;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;

public class AddressCache {
	public static final Object LOCK = new Object();
	private SparseArray<String> mAddressCache;
	private AddressDB mAddressDb;
	private Context mContext;
	private String mDbPath;

	AddressCache(Context context) {
		mAddressCache = null;
		mAddressDb = null;
		mContext = null;

		// When there is no external cache directory, mDbPath stays null, and SQLiteOpenHelper
		// treats a null name as an in-memory database, so addresses then last only as long as this
		// process.
		File dir = context.getExternalCacheDir();
		if (dir != null) {
			mDbPath = dir.getAbsolutePath() + "/" + "address.db";
		}
		mAddressDb = new AddressDB(context, mDbPath);
	}

	String getAddress(int imageId, int currLangId) {
		synchronized (LOCK) {
			String address;
			int preLangId = mAddressDb.getLanguageId();
			// loadAddressArray records the id it loaded, so a locale switch (say from 2 to 5)
			// makes the next call reload the other column.
			if (mAddressCache == null || preLangId != currLangId) {
				clearCache();
				mAddressCache = new SparseArray<>();
				mAddressDb.loadAddressArray(currLangId, mAddressCache);
			}
			address = mAddressCache.get(imageId);
			return address;
		}
	}

	void putAddress(int imageId, int currLangId, String address) {
		synchronized (LOCK) {
			int preLangId = mAddressDb.getLanguageId();
			if (mAddressCache == null || preLangId != currLangId) {
				clearCache();
				mAddressCache = new SparseArray<>();
				mAddressDb.loadAddressArray(currLangId, mAddressCache);
			}
			mAddressCache.put(imageId, address);
			mAddressDb.setAddress(imageId, currLangId, address);
		}
	}

	void pruneCache(MediaSet mediaSet) {
		synchronized (LOCK) {
			if (mAddressCache == null) {
				clearCache();
				mAddressCache = new SparseArray<>();
				int langId = AddressDB.getCurrentLanguageId();
				mAddressDb.loadAddressArray(langId, mAddressCache);
			}
			int cnt = mAddressCache.size();
			// walk backwards so removals do not shift the entries still to visit
			for (int i = cnt - 1; i >= 0; i--) {
				int id = mAddressCache.keyAt(i);
				MediaItem item = mediaSet.getById(id);
				if (item == null) {
					mAddressCache.remove(id);
					mAddressDb.removeAddress(id);
				}
			}
		}
	}

	private void clearCache() {
		if (mAddressCache != null) {
			mAddressCache.clear();
			mAddressCache = null;
		}
	}
}
