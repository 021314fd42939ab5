/*
 * Stores one address per image and language in a single SQLite table, Address, keyed by image_id
 * with one varchar column per language entry of LANGUAGE_COLUMNS. A language id is an index into
 * that array, found by matching the device locale's "language_country" text. Reads fill a caller's
 * SparseArray from one column, while writes update or insert a single cell or remove whole rows
 * and close the database afterwards. The object also remembers the last language id it loaded,
 * which AddressCache compares to decide when to reload.
 */
package com.transsion.aigallery.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.transsion.aigallery.main.AppConfig;

import java.util.Locale;

public class AddressDB extends SQLiteOpenHelper {
	private static final String TAG = "AiGallery/AddressDB";
	/**
	 * Set from the current locale in the constructor, then holds the last id passed to
	 * loadAddressArray; -1 means the locale matched no column.
	 */
	private int mLanguageId = -1;
	private Context mContext;
	private String mDbPath;

	/**
	 * Position in this array is the language id and also the table's column order; entry 0 is the
	 * key column, not a language.
	 */
	private static final String[] LANGUAGE_COLUMNS = { "image_id",
		"chs",
		"en_US",
		"ar_EG",
		"fa_IR",
		"ru_RU",
		"fr_FR",
		"es_US",
		"ms_MY",
		"my_ZG",
		"pt_PT",
		"sw_TZ",
		"th_TH",
		"ur_PK",
		"iw_IL",
		"hi_IN",
		"in_ID",
		"vi_VN",
		"bn_BD",
		"kk_rZA",
		"uk_rUA",
		"tl_PH",
		"gu_IN",
		"mr_IN",
		"kn_IN",
		"pa_IN",
		"te_IN",
		"ta_IN",
		"om_ET",
		"km_KH",
		"pt_BR",
		"lo_LA",
		"am_ET",
		"ne_Np",
		"ti_ET",
		"zh_TW",
		"si",
		"zh_CN" };

	AddressDB(@Nullable Context context, String path) {
		super(context, path, null, 1);
		mContext = context;
		mDbPath = path;
		mLanguageId = getCurrentLanguageId();
		if (mLanguageId == -1) {
			Log.e(TAG, "<AddressDB> [ERROR] not support language: " + mLanguageId);
		}
	}

	int getLanguageId() {
		return mLanguageId;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		int columnCnt = LANGUAGE_COLUMNS.length;
		String sql = "create table Address(image_id integer primary key, ";
		int i;
		// Columns 1 to length-2 each end with a comma, and the last, zh_CN at index 37, closes the
		// statement, giving 37 language columns after image_id.
		for (i = 1; i < columnCnt - 1; i++) {
			String item = LANGUAGE_COLUMNS[i] + " varchar(256), ";
			sql += item;
		}
		String addr = LANGUAGE_COLUMNS[columnCnt - 1] + " varchar(256) )";
		sql += addr;
		if (AppConfig.isDebug()) {
			Log.d(TAG, "<onCreate> SQL = " + sql);
		}
		try {
			db.execSQL(sql);
		}
		catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "<onCreate> [ERROR] fail to create table");
		}
		if (AppConfig.isDebug()) {
			Log.d(TAG, "<onCreate> create AddressTable successful");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (AppConfig.isDebug()) {
			Log.d(TAG, "<onUpgrade> oldVersion=" + oldVersion + ", newVersion=" + newVersion);
		}
	}

	int loadAddressArray(int languageId, SparseArray<String> addrArray) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// An unsupported language leaves mLanguageId unchanged and adds nothing to the map.
		if (languageId == -1) {
			Log.e(TAG, "<loadAddressArray> [ERROR] language cannot support");
			return 0;
		}
		else {
			mLanguageId = languageId;
		}
		try {
			db = getReadableDatabase();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "<loadAddressArray>: [ERROR] getReadableDatabase() " + e);
		}
		if (db == null) {
			return 0;
		}
		// For example, languageId 2 queries image_id and en_US, which are read back as cursor
		// columns 0 and 1.
		String[] rtnCol = { "image_id", LANGUAGE_COLUMNS[languageId] };
		try {
			cursor = db.query("Address", rtnCol, null, null, null, null, null);
			if (cursor == null) {
				return addrArray.size();
			}
			while (cursor.moveToNext()) {
				int imageId = cursor.getInt(0);
				String address = cursor.getString(1);
				// Rows with no text for this language are left out, so a missing key in the map
				// means no address is stored yet.
				if (address != null && address.length() > 0) {
					addrArray.put(imageId, address);
				}
				if (AppConfig.isDebug()) {
					Log.d(TAG, "<loadAddressArray> imageId=" + imageId + ", address=" + address);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "<loadAddressArray>: [ERROR] query() Exception: " + e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The count is the map's whole size, including any entries the caller put in before this
		// call.
		return addrArray.size();
	}

	int setAddress(int imageId, int languageId, String address) {
		SQLiteDatabase db = null;
		int res = 0;
		long rowId = 0;
		long rowId2 = -1;
		if (languageId == -1) {
			Log.e(TAG, "<setAddress> [ERROR] language cannot support");
			return 3;
		}
		try {
			db = getWritableDatabase();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "<setAddress>: [ERROR] getWritableDatabase() " + e);
		}
		if (db == null) {
			return 0;
		}
		ContentValues imageValue = new ContentValues();
		imageValue.put("image_id", imageId);
		imageValue.put(LANGUAGE_COLUMNS[languageId], address);
		// update changes only this language's column of an existing row; when it matches nothing,
		// replace inserts a new row holding just image_id and this column. Returns 0 on success
		// and 3 when the language is unsupported or the insert fails.
		rowId = db.update("Address", imageValue, "image_id = ?", new String[] { String.valueOf(imageId) });
		if (rowId <= 0) {
			rowId2 = db.replace("Address", null, imageValue);
			if (rowId2 == -1) {
				res = 3;
			}
		}
		db.close();
		if (AppConfig.isDebug()) {
			Log.d(TAG,
					"<setAddress> imageId=" + imageId + ", address=" + address + ", updateCnt=" + rowId + ", replaceRowId=" + rowId2);
		}
		return res;
	}

	int removeAddress(int imageId) {
		SQLiteDatabase db = null;
		int res = 0;
		long rowId = 0;
		try {
			db = getWritableDatabase();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "<removeAddress>: [ERROR] getWritableDatabase() " + e);
		}
		if (db == null) {
			return 0;
		}
		// Returns 12 when no row had this image_id, and 0 when a row was deleted or the database
		// could not be opened.
		rowId = db.delete("Address", "image_id = ?", new String[] { String.valueOf(imageId) });
		db.close();
		if (AppConfig.isDebug()) {
			Log.d(TAG, "<removeAddress> imageId=" + imageId + ", removeCnt=" + rowId);
		}
		if (rowId <= 0) {
			res = 12;
		}
		return res;
	}

	public static int getCurrentLanguageId() {
		String language;
		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = LocaleList.getDefault().get(0);
		}
		else {
			locale = Locale.getDefault();
		}
		// For a US English locale this builds "en_US", which findLanguageId matches at index 2;
		// the comparison ignores case.
		language = locale.getLanguage() + "_" + locale.getCountry();
		int languageId = findLanguageId(language);
		if (AppConfig.isDebug()) {
			Log.d(TAG, "<getCurrentLanguageId> language=" + language + ", languageId=" + languageId);
		}
		return languageId;
	}

	private static int findLanguageId(String language) {
		int columnCnt = LANGUAGE_COLUMNS.length;
		// Starts at 1 so the image_id key column is never taken for a language.
		for (int i = 1; i < columnCnt; i++) {
			if (language.equalsIgnoreCase(LANGUAGE_COLUMNS[i])) {
				return i;
			}
		}
		return -1;
	}
}
