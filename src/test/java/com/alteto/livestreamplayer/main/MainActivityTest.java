/*
 * Checks MainActivity's bottom bar and the user the application loads. At start the home grid
 * shows, and the me button swaps to the me rows with the bar's colour and icons following. The
 * live button opens LiveRoomListActivity, and the back key raises a dialog instead of leaving. A
 * stored user is read back through the content provider, including a row read while another user
 * is being stored.
 */
package com.alteto.livestreamplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteto.livestreamplayer.AppTest;
import com.alteto.livestreamplayer.LiveStreamPlayerApplication;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.live.LiveRoomListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

	/** The tab shown: the home grid or the me rows. */
	private static boolean homeShown(MainActivity activity) {
		boolean home = activity.findViewById(R.id.main_load_more_grid_view).isShown();
		View me = activity.findViewById(R.id.me_recent);
		// Exactly one of the two tabs may be showing. The me rows may not have been built yet, so
		// a missing view counts as hidden.
		assertTrue(home != (me != null && me.isShown()));
		return home;
	}

	private static int icon(MainActivity activity, int id) {
		// Reads which mipmap a bar icon shows from the resource its drawable was created from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startsOnTheHomeTabWithTheStoredUser() {
		// storeUser replaces the provider's row and reloads LiveStreamPlayerApplication.userInfo,
		// so the static user reflects user 100 at once.
		storeUser("100", "张老师", "1");
		assertEquals("张老师", LiveStreamPlayerApplication.userInfo.getGuyName());
		assertEquals("100", LiveStreamPlayerApplication.userInfo.getUserID());
		// A row read while another login is stored, which closes the database, still reads.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.alteto.livestreamplayer.provider.userinfo"), new String[]{"guyName"}, null, null, null);
		// The cursor was opened before this second store replaced the row, and it must still give
		// the first user's name.
		storeUser("7", "游客7", "0");
		assertTrue(cursor.moveToNext());
		assertEquals("张老师", cursor.getString(0));
		cursor.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(homeShown(activity));
		// At start the home tab's text is the theme blue, its icon is the selected one and the me
		// icon is not.
		int blue = activity.getResources().getColor(R.color.blue_theme_00aaff);
		assertEquals(blue, ((TextView) activity.findViewById(R.id.main_bar_main_text)).getCurrentTextColor());
		assertEquals(R.mipmap.home_selected, icon(activity, R.id.main_bar_main_img));
		assertEquals(R.mipmap.icon_user, icon(activity, R.id.main_bar_me_img));
	}

	@Test
	public void bottomBarSwapsTabsOpensLiveRoomsAndAsksBeforeLeaving() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// After the me button, the colour and icon states are reversed.
		click(activity.findViewById(R.id.main_bar_me));
		assertFalse(homeShown(activity));
		int blue = activity.getResources().getColor(R.color.blue_theme_00aaff);
		assertEquals(blue, ((TextView) activity.findViewById(R.id.main_bar_me_text)).getCurrentTextColor());
		assertEquals(R.mipmap.icon_user_selected, icon(activity, R.id.main_bar_me_img));
		assertEquals(R.mipmap.home, icon(activity, R.id.main_bar_main_img));

		click(activity.findViewById(R.id.main_bar_main));
		assertTrue(homeShown(activity));

		click(activity.findViewById(R.id.main_bar_live));
		assertEquals(LiveRoomListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// onKeyDown returns true, so the back key is consumed and a confirm dialog is shown.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// After the positive button the dialog is gone and the activity is still not finishing.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
