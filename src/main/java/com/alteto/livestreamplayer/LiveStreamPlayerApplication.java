/*
 * Runs once when the app process starts. It stores itself as a static context, loads the first
 * stored user row from a content provider into the static userInfo, and then configures the shared
 * ImageLoader singleton. initUserInfo reaches the content resolver through getAppContext. It
 * therefore works only after onCreate has set sInstance; called earlier, it dereferences null.
 */
package com.alteto.livestreamplayer;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.alteto.livestreamplayer.DO.UserInfo;

public class LiveStreamPlayerApplication extends Application {

	private static LiveStreamPlayerApplication sInstance;
	/**
	 * Stays null until initUserInfo finds a row, so readers must allow for null.
	 */
	public static UserInfo userInfo = null;

	@Override
	public void onCreate() {
		// 程序创建的时候执行
		super.onCreate();
		// Must run before initUserInfo, which depends on getAppContext returning this instance.
		sInstance = this;
		initUserInfo();
		initImageLoader(getApplicationContext());
	}

	// 初始化UserInfo
	public static void initUserInfo() {
		Uri uri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
		// The names match the userinfo table's columns. Each value below is looked up with
		// getColumnIndex, so the order of this array does not matter.
		String[] projection = new String[] { "userID", "classroomID", "guyName", "guyType", "guyGender", "guyPic" };
		Cursor rawCursor = getAppContext().getContentResolver().query(uri, projection, null, null, null);
		// Only the first row is used. If the query returns no rows, userInfo keeps its previous
		// value.
		if (rawCursor.moveToNext()) {
			userInfo = new UserInfo(
					rawCursor.getString(rawCursor.getColumnIndex("userID")),
					rawCursor.getString(rawCursor.getColumnIndex("classroomID")),
					rawCursor.getString(rawCursor.getColumnIndex("guyName")),
					rawCursor.getString(rawCursor.getColumnIndex("guyType")),
					rawCursor.getString(rawCursor.getColumnIndex("guyGender")),
					rawCursor.getString(rawCursor.getColumnIndex("guyPic")));
		}
		rawCursor.close();
	}

	// 获取Context
	public static Context getAppContext() {
		return sInstance;
	}

	// 设置ImageLoader
	public static void initImageLoader(Context context) {

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);

		// NORM_PRIORITY is 5, so loader threads run at priority 3, below normal threads.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		// LIFO starts the most recently queued image load first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	}
}
