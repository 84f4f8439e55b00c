/*
 * Covers the me tab and the account screens against the backend: login, registration with a phone
 * code, password change with its 30 s countdown, and the recent and favourite room lists. The
 * codes the app asks the backend to send are read from backend.codes, so a test can type the real
 * one. tick() shortens the countdown by waking the activity's timechange object. Users are put in
 * place either by storeUser or by a real login through the screens.
 * LiveStreamPlayerApplication.userInfo is checked as the app's record of who is logged in.
 */
package com.alteto.livestreamplayer.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alteto.livestreamplayer.AppTest;
import com.alteto.livestreamplayer.LiveStreamPlayerApplication;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.login.LoginActivity;
import com.alteto.livestreamplayer.login.RegisterActivity;
import com.alteto.livestreamplayer.main.MainActivity;
import com.alteto.livestreamplayer.me.http.HttpGet;
import com.alteto.livestreamplayer.player.VlcVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class AccountTest extends AppTest {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Takes the next started activity off the queue and returns its class name, or null when
	 * nothing was started, so each call checks only the newest start.
	 */
	private static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void meTabShowsTheUserOrALoginPromptAndItsRowsOpenTheirScreens() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		click(activity.findViewById(R.id.main_bar_me));
		TextView name = activity.findViewById(R.id.me_user_name);
		// With no stored user the name row shows the login prompt.
		assertEquals("点击登录", name.getText().toString());
		int[] rows = {R.id.me_recent, R.id.me_collect, R.id.me_change_pass, R.id.me_login};
		Class<?>[] opens = {RecentActivity.class, CollectActivity.class, ChangePassActivity.class, LoginActivity.class};
		// With no user stored, each of the four rows still opens its own screen.
		for (int i = 0; i < rows.length; i++) {
			click(activity.findViewById(rows[i]));
			assertEquals(opens[i].getName(), next(activity));
		}
		// Back from a login, the tab shows who logged in.
		storeUser("100", "张老师", "1");
		// pause then resume stands for returning to the tab, and the name changes only after it.
		controller.pause().resume();
		assertEquals("张老师", name.getText().toString());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPasswordThenStoresTheUser() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(activity.findViewById(R.id.login_register_text));
		assertEquals(RegisterActivity.class.getName(), next(activity));

		// Empty fields are checked in order, phone before password, and their toasts appear at
		// once, with no wait for the backend.
		click(activity.findViewById(R.id.button_login));
		assertEquals("电话不能为空", toast());
		type(activity, R.id.login_phone_edit, "13800000000");
		click(activity.findViewById(R.id.button_login));
		assertEquals("密码不能为空", toast());
		type(activity, R.id.login_pass_edit, "000000");
		click(activity.findViewById(R.id.button_login));
		// A wrong password is refused by the backend, so the toast is waited for, and no user is
		// stored.
		waitForToast("手机号或密码错误");
		assertNull(LiveStreamPlayerApplication.userInfo);

		type(activity, R.id.login_pass_edit, "123456");
		click(activity.findViewById(R.id.button_login));
		// A correct login finishes the screen and sets the application user to user 100 from the
		// seed data.
		waitFor(activity::isFinishing);
		assertEquals("张老师", LiveStreamPlayerApplication.userInfo.getGuyName());
		assertEquals("100", LiveStreamPlayerApplication.userInfo.getUserID());
	}

	@Test
	public void registersWithTheCodeSentToThePhone() throws Exception {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		TextView getCode = activity.findViewById(R.id.register_get_check_num_text);
		click(getCode);
		assertEquals("电话不能为空", toast());
		type(activity, R.id.register_phone_edit, "13900000000");
		click(getCode);
		// Requesting a code starts the countdown label at 30 s and makes the label unclickable
		// until it ends.
		assertTrue(getCode.getText().toString().endsWith("(30s)"));
		assertFalse(getCode.isClickable());
		// The requested code reaches backend.codes through a request, so the test waits for it.
		waitFor(() -> backend.codes.containsKey("13900000000"));

		// The empty code is refused first, then the empty real name after the code and the
		// password are typed.
		click(activity.findViewById(R.id.button_register));
		assertEquals("验证码不能为空", toast());
		type(activity, R.id.register_check_num_edit, backend.codes.get("13900000000"));
		type(activity, R.id.register_pass_edit, "abc123");
		click(activity.findViewById(R.id.button_register));
		assertEquals("真实姓名不能为空", toast());
		type(activity, R.id.register_real_name_edit, "李同学");
		// With every field filled, a wrong code is caught only by the backend, so its toast is
		// waited for.
		type(activity, R.id.register_check_num_edit, "wrong");
		click(activity.findViewById(R.id.button_register));
		waitForToast("验证码错误");
		type(activity, R.id.register_check_num_edit, backend.codes.get("13900000000"));
		RadioGroup sex = activity.findViewById(R.id.register_sex_group);
		// Child 1 of the sex group is the option stored as "女", as the gender check below shows.
		click(sex.getChildAt(1));
		click(activity.findViewById(R.id.button_register));
		waitFor(activity::isFinishing);
		// A successful registration finishes with RESULT_OK and logs the new user in with type
		// "1".
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("李同学", LiveStreamPlayerApplication.userInfo.getGuyName());
		assertEquals("女", LiveStreamPlayerApplication.userInfo.getGuyGender());
		assertEquals("1", LiveStreamPlayerApplication.userInfo.getGuyType());
	}

	/** Ends the countdown's current second at once; the label then shows the next count. */
	private static String tick(Activity activity, TextView label) throws InterruptedException {
		// Wakes the timechange object on every poll until the label text differs from the text
		// before, and returns the new label. From (30s) it returns (29s).
		String before = label.getText().toString();
		waitFor(() -> {
			wake(activity, "timechange");
			return !before.equals(label.getText().toString());
		});
		return label.getText().toString();
	}

	@Test
	public void changesThePasswordWithACodeThenLogsInWithIt() throws Exception {
		// A screen closed during its countdown leaves that countdown running.
		ActivityController<ChangePassActivity> closed = Robolectric.buildActivity(ChangePassActivity.class).setup();
		type(closed.get(), R.id.change_pass_phone_edit, "13900000000");
		click(closed.get().findViewById(R.id.change_pass_get_check_num_text));
		// One tick after the 30 s start, the label reads 29 s.
		assertEquals("获取验证码(29s)", tick(closed.get(), closed.get().findViewById(R.id.change_pass_get_check_num_text)));
		closed.pause().stop().destroy();

		ChangePassActivity activity = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
		click(activity.findViewById(R.id.button_change_pass));
		assertEquals("电话不能为空", toast());
		type(activity, R.id.change_pass_phone_edit, "13800000000");
		TextView getCode = activity.findViewById(R.id.change_pass_get_check_num_text);
		click(getCode);
		assertFalse(getCode.isClickable());
		// This screen's countdown starts at 30 of its own.
		assertEquals("获取验证码(29s)", tick(activity, getCode));
		// Types the code the backend sent and a new password; success shows its toast and finishes
		// the screen.
		waitFor(() -> backend.codes.containsKey("13800000000"));
		type(activity, R.id.change_pass_check_num_edit, backend.codes.get("13800000000"));
		type(activity, R.id.change_pass_set_pass_edit, "654321");
		click(activity.findViewById(R.id.button_change_pass));
		waitForToast("修改成功");
		assertTrue(activity.isFinishing());

		// Logging in with the new password shows that the backend stored it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_phone_edit, "13800000000");
		type(login, R.id.login_pass_edit, "654321");
		click(login.findViewById(R.id.button_login));
		waitFor(login::isFinishing);
		assertEquals("张老师", LiveStreamPlayerApplication.userInfo.getGuyName());
	}

	/** Opens a list of rooms of the user's and taps the first, which opens the player. */
	private static void entersTheListedRoom(Class<? extends Activity> screen, String room) throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		ListView list = activity.findViewById(R.id.room_load_more_list_view);
		// Exactly one room, the given one, must be listed.
		waitFor(() -> roomNames(list).size() == 1);
		assertEquals(room, roomNames(list).get(0));
		list.performItemClick(null, 0, 0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(VlcVideoActivity.class.getName(), player.getComponent().getClassName());
		// The userid extra must be user 100, so callers store that user first.
		assertEquals("100", player.getStringExtra("userid"));
	}

	@Test
	public void recentRoomsNeedALoginAndListTheRoomsEntered() throws Exception {
		// A screen that finishes in onCreate gets no onResume.
		RecentActivity noUser = Robolectric.buildActivity(RecentActivity.class).create().get();
		assertTrue(noUser.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(noUser));
		// A stored guest of type "0" is refused with the not-logged-in toast, and the screen
		// finishes without opening the login.
		storeUser("7", "游客7", "0");
		RecentActivity guest = Robolectric.buildActivity(RecentActivity.class).create().get();
		assertTrue(guest.isFinishing());
		assertEquals("尚未登录", toast());
		assertNull(next(guest));

		storeUser("100", "张老师", "1");
		// Entering a room from home records the visit so.
		assertEquals("success", new HttpGet().updateRecentRoomList(null, 1, "100", "3"));
		// Room 3 was the only visit recorded, so it must be the one room listed.
		entersTheListedRoom(RecentActivity.class, "高二化学：有机物");
	}

	@Test
	public void aRefreshThatOvertakesALoadMoreLeavesTheNextPageToLoad() throws Exception {
		storeUser("100", "张老师", "1");
		for (int room = 1; room <= 12; room++) {
			// Records visits to rooms 1 through 12 in turn. The list shows the newest first: page
			// one is rooms 12 down to 3, and page two is rooms 2 and 1.
			new HttpGet().updateRecentRoomList(null, 1, "100", String.valueOf(room));
		}
		ActivityController<RecentActivity> controller = Robolectric.buildActivity(RecentActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.room_load_more_list_view);
		PtrFrameLayout frame = controller.get().findViewById(R.id.room_load_more_list_view_ptr_frame);
		waitFor(() -> roomNames(list).size() == 10 && !frame.isRefreshing());
		// The end of the list asks for page 2; back on the screen before it came, page 1 reloads.
		synchronized (backend) {
			// Holding the backend's monitor keeps the page-2 request waiting while pause and
			// resume reload page one.
			list.smoothScrollToPosition(9);
			waitForARequest();
			controller.pause().resume();
			runFor(Duration.ofSeconds(1));
		}
		// Once both answers are in, scrolling to the end must still load page two, giving 12
		// rooms. Room 3 at index 9 closes page one and room 1 at index 11 ends page two, so no
		// page was repeated or lost.
		waitFor(() -> !frame.isRefreshing());
		list.smoothScrollToPosition(list.getCount() - 1);
		waitFor(() -> roomNames(list).size() == 12);
		assertEquals("高二化学：有机物", roomNames(list).get(9));
		assertEquals("高一数学：函数", roomNames(list).get(11));
	}

	@Test
	public void aRecycledRowShowsItsOwnRoomsPictureOrTheDefault() throws Exception {
		storeUser("100", "张老师", "1");
		// Room 4's picture address is one whose load fails.
		backend.rooms.get("4").pic = "http://media.example/UploadFile/none.png";
		// Room 4, visited last, is listed first, so row 1 holds room 3, whose picture loads.
		new HttpGet().updateRecentRoomList(null, 1, "100", "3");
		new HttpGet().updateRecentRoomList(null, 1, "100", "4");
		RecentActivity activity = Robolectric.buildActivity(RecentActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.room_load_more_list_view);
		waitFor(() -> roomNames(list).size() == 2);
		View row = list.getAdapter().getView(1, null, list);
		ImageView picture = row.findViewById(R.id.list_room_pic);
		// The row is built without a convertView, and the test waits until it shows room 3's real
		// picture rather than the default.
		waitFor(() -> picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.mipmap.room_img_default);
		// The row, recycled for room 4, whose picture fails, shows the default one.
		list.getAdapter().getView(0, row, list);
		waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == R.mipmap.room_img_default);
	}

	@Test
	public void favouritesListTheRoomsCollected() throws Exception {
		storeUser("100", "张老师", "1");
		// The player's 收藏 adds the room so.
		assertEquals("success", new HttpGet().updateCollectRoomList(null, "2", 1, "100"));
		// The room added to the favourites must be the one listed, and tapping it opens the player
		// for user 100.
		entersTheListedRoom(CollectActivity.class, "高一物理：力学");
	}
}
