/*
 * Drives the teacher's live-room list screen against the backend. With a stored teacher user the
 * screen lists that user's two rooms with their live status. The create dialog refuses an empty
 * title, and once its four fields are filled it adds a third room. Tapping a room shows its RTMP
 * push address, and the dialog's positive button copies that address to the clipboard.
 */
package com.alteto.livestreamplayer.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alteto.livestreamplayer.AppTest;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

public class LiveRoomListActivityTest extends AppTest {

	/**
	 * Stores user 100 with type "1" before the screen is built, because without a stored user the
	 * screen finishes and starts the login instead. Returns only once both of the backend's rooms
	 * are listed.
	 */
	private LiveRoomListActivity openAsTeacher() throws Exception {
		storeUser("100", "张老师", "1");
		LiveRoomListActivity activity = Robolectric.buildActivity(LiveRoomListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.room_load_more_list_view);
		waitFor(() -> roomNames(list).size() == 2);
		return activity;
	}

	/**
	 * Builds a fresh row for the position instead of reading an on-screen child, so the result
	 * does not depend on what has been laid out. The row's name text is the room name followed by
	 * its status in parentheses.
	 */
	private static String shownName(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_room_name))
				.getText().toString();
	}

	@Test
	public void listsTheUsersOwnRoomsWithStatusOrAsksToLogIn() throws Exception {
		// Only create() is run, because without a stored user the screen finishes and starts
		// LoginActivity during onCreate.
		LiveRoomListActivity noUser = Robolectric.buildActivity(LiveRoomListActivity.class).create().get();
		assertTrue(noUser.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(noUser).getNextStartedActivity().getComponent().getClassName());

		ListView list = openAsTeacher().findViewById(R.id.room_load_more_list_view);
		assertEquals("高一数学：函数 (直播中)", shownName(list, 0));
		assertEquals("高一物理：力学 (未直播)", shownName(list, 1));
	}

	@Test
	public void createsARoomFromTheFourValuesAndListsIt() throws Exception {
		LiveRoomListActivity activity = openAsTeacher();
		ListView list = activity.findViewById(R.id.room_load_more_list_view);
		// Lets two seconds of clock pass so the pull-down header left by the first load is gone
		// before the add dialog opens.
		runFor(Duration.ofSeconds(2));
		click(activity.findViewById(R.id.room_list_add_text));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Pressing the positive button with every field empty must keep the dialog open and only
		// show the empty-title toast.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("标题不能为空", toast());
		assertTrue(dialog.isShowing());
		// The title holds '+', '&' and '%' and must come back unchanged as the third room name, so
		// any change to these characters on the way to the backend shows up here.
		String[] values = {"C++ & Java 50% 答疑", "每周一次", "练习日常对话", "公开"};
		int[] ids = {R.id.add_room_title_edit, R.id.add_room_plan_edit, R.id.add_room_desc_edit, R.id.add_room_access_edit};
		for (int i = 0; i < ids.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(values[i]);
		}
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		waitForToast("创建成功");
		waitFor(() -> roomNames(list).size() == 3);
		// The new room is appended after the two existing ones, in list order.
		assertEquals(Arrays.asList("高一数学：函数", "高一物理：力学", "C++ & Java 50% 答疑"), roomNames(list));
	}

	@Test
	public void tappingARoomShowsItsPushAddress() throws Exception {
		LiveRoomListActivity activity = openAsTeacher();
		ListView list = activity.findViewById(R.id.room_load_more_list_view);
		list.performItemClick(null, 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected address carries this run's backend port, which is picked anew for each
		// test, so the address cannot be a fixed string.
		String address = "rtmp://127.0.0.1:" + backend.getPort() + "/live/math1";
		assertEquals(address, shadowOf(dialog).getMessage().toString());
		// The positive button copies the address that the dialog shows.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
