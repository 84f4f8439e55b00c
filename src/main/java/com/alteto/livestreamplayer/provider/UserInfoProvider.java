package com.alteto.livestreamplayer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alteto.livestreamplayer.DBHelper.DBHelper;

public class UserInfoProvider extends ContentProvider {
	private DBHelper dbhelper;
	@Override
	public int delete(Uri uri, String where, String[] whereArray) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.beginTransaction();
		int count;
		// A selection that fails still ends the transaction; left open, it would hold the database.
		try {
			count = db.delete("userinfo", where, whereArray);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.beginTransaction();
		long id = db.insert("userinfo", "userID",
				values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		// The new row's uri, or null when the row could not be inserted.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public boolean onCreate() {
		dbhelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] colums, String where,
			String[] whereArray, String order) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.beginTransaction();
		Cursor cursor;
		try {
			cursor = db.query("userinfo", colums, where,
					whereArray, null, null, order);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Reads the rows now, while the database is open: insert and update close it, and a
		// cursor that read only then would fail.
		cursor.getCount();
		return cursor;
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArray) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.beginTransaction();
		int count;
		try {
			count = db.update("userinfo", values, where,
					whereArray);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		return count;
	}

}
