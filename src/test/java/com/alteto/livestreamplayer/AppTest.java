package com.alteto.livestreamplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.alteto.livestreamplayer.DO.RoomListInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs each test against a fresh backend stand-in, reached as the app reaches it: through the
 * proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer(0, "stubs/seed.tsv");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
		// A static of the process: a new process starts without a user.
		LiveStreamPlayerApplication.userInfo = null;
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Lets the main thread run, as the app's worker threads answer, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			runFor(Duration.ofMillis(100));
		}
	}

	/**
	 * Lets the main thread run for a time, 10 ms of the clock at a step. The pull-down header's
	 * scroller posts itself again at once and ends only as the clock moves, so idle() would not
	 * return while it runs.
	 */
	protected static void runFor(Duration time) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + time.toMillis();
		while (true) {
			for (int i = 0; i < 100 && !main.isIdle(); i++) {
				main.runOneTask();
			}
			if (SystemClock.uptimeMillis() >= end) {
				return;
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
	}

	/** Waits until one of the app's requests waits for the backend stand-in, which the caller holds. */
	protected static void waitForARequest() throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED
				&& Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(BackendServer.class.getName()))));
	}

	/** Ends a wait of the given runnable of the given object at once, as if its time had passed. */
	protected static void wake(Object owner, String runnable) {
		try {
			Field field = owner.getClass().getDeclaredField(runnable);
			field.setAccessible(true);
			Object lock = field.get(owner);
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A tap, then the main thread runs what it posted. */
	protected static void click(View view) {
		view.performClick();
		runFor(Duration.ZERO);
	}

	/** The names of the rooms a list or grid shows, its headers and footers aside. */
	protected static List<String> roomNames(AdapterView<?> view) {
		List<String> names = new ArrayList<>();
		Adapter adapter = view.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof RoomListInfo) {
				names.add(((RoomListInfo) adapter.getItem(i)).getRoomname());
			}
		}
		return names;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(toast()));
	}

	/** Stores a user as a login does. */
	protected static void storeUser(String id, String name, String type) {
		ContentValues values = new ContentValues();
		values.put("userID", id);
		values.put("classroomID", 1);
		values.put("guyName", name);
		values.put("guyType", type);
		values.put("guyGender", "男");
		values.put("guyPic", "http://media.example/UploadFile/user.png");
		Uri uri = Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo");
		RuntimeEnvironment.getApplication().getContentResolver().delete(uri, null, null);
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
		LiveStreamPlayerApplication.initUserInfo();
	}
}
