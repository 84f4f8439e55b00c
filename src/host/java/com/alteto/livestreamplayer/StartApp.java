/*
 * Boots the app under Robolectric against a local BackendServer and prints the home screen's
 * title, ad caption and room names. The backend starts first and its port becomes the HTTP proxy.
 * The launcher activity is then built, and the main looper is idled in steps until the grid and
 * caption fill or the time limit passes.
 */
package com.alteto.livestreamplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alteto.livestreamplayer.DO.RoomListInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

/**
 * The start: the app in its host, Robolectric (LiveStreamPlayerApplication, then the manifest's
 * launcher activity), against the backend stand-in with its seed; prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		BackendServer backend = new BackendServer(0, "stubs/seed.tsv");
		// The proxy is set before the activity is built, so requests made from then on go through
		// the backend.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class comes from the manifest's launch intent, and asSubclass fails at once
		// if that component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		GridViewWithHeaderAndFooter grid = activity.findViewById(R.id.main_load_more_grid_view);
		TextView caption = activity.findViewById(R.id.adv_text);
		long end = System.currentTimeMillis() + 20000;
		// Waits until the adapter holds more than two items and the caption has text, or 20000 ms
		// pass; the loop ends either way, so the prints can show a partly loaded screen.
		while ((grid.getAdapter() == null || grid.getAdapter().getCount() <= 2 || caption.getText().length() == 0)
				&& System.currentTimeMillis() < end) {
			// The sleep gives worker threads real time, and idleFor then runs the messages they
			// posted to the main looper, such as handler results.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("== " + activity.getTitle() + ": " + activity.getClass().getSimpleName() + ", home tab ==");
		System.out.println("Ad: " + caption.getText());
		ListAdapter rooms = grid.getAdapter();
		// Only RoomListInfo items are printed, and any other items the adapter holds are skipped.
		for (int i = 0; rooms != null && i < rooms.getCount(); i++) {
			if (rooms.getItem(i) instanceof RoomListInfo) {
				System.out.println("Room: " + ((RoomListInfo) rooms.getItem(i)).getRoomname());
			}
		}
		backend.stop();
	}
}
