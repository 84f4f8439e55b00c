/*
 * Opens or creates the SQLite file alteto.db3 and, the first time it is created, builds one
 * userinfo table keyed by userID whose six text columns match the fields of UserInfo.
 */
package com.alteto.livestreamplayer.DBHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "alteto.db3";

	/**
	 * The 1 is the schema version: SQLiteOpenHelper runs onCreate when the file has no schema yet,
	 * and runs onUpgrade only when this number is higher than the version stored in the file.
	 */
	public DBHelper(Context context) {
		// context , name , factory , version
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建表语句
		db.execSQL("create table userinfo("
						+ "userID text primary key,"
						+ "classroomID text,"
						+ "guyName text,"
						+ "guyType text,"
						+ "guyGender text,"
						+ "guyPic text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
