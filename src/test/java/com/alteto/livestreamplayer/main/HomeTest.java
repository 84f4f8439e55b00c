/*
 * Exercises MainActivity's home tab against the backend. It covers the room grid's paging,
 * pull-to-refresh and a refresh racing a load-more, and the three-page ad pager with its caption,
 * dots and rotation thread. It also covers the search box, the plus popup and entering a room.
 * openHome builds the activity before each test and waits until the first page and the ad caption
 * have loaded, so every test starts from loaded data. The controller field serves lifecycle steps,
 * and the grid field serves the room lookups in rooms().
 */
package com.alteto.livestreamplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alteto.livestreamplayer.AppTest;
import com.alteto.livestreamplayer.DO.RoomInfo;
import com.alteto.livestreamplayer.DO.RoomListInfo;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.live.LiveRoomListActivity;
import com.alteto.livestreamplayer.me.http.HttpGet;
import com.alteto.livestreamplayer.player.VlcVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class HomeTest extends AppTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GridViewWithHeaderAndFooter grid;

	@Before
	public void openHome() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		grid = activity.findViewById(R.id.main_load_more_grid_view);
		// Ten is a full first page. The caption check makes the ad data part of the wait as well,
		// so no test starts with either one unloaded.
		waitFor(() -> rooms().size() == 10 && ((TextView) activity.findViewById(R.id.adv_text)).length() > 0);
	}

	private List<String> rooms() {
		return roomNames(grid);
	}

	/**
	 * peek leaves the intent queued while waiting for it to appear, and the get call then takes it
	 * off so the next call sees only later starts.
	 */
	private Intent started() throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void gridLoadsPageOneThenTheNextAtTheEnd() throws Exception {
		assertEquals("高一数学：函数", rooms().get(0));
		// The last adapter item lies past the rooms, so scrolling to it triggers load-more. Page 2
		// adds two rooms, giving 12.
		grid.smoothScrollToPosition(grid.getAdapter().getCount() - 1);
		waitFor(() -> rooms().size() == 12);
		// Runs any work still posted so that the grid's position after the data change has settled
		// before it is read.
		runFor(Duration.ZERO);
		// Load-more keeps the place: the grid stays near the new rooms.
		assertTrue(grid.getFirstVisiblePosition() > 0);
		assertEquals("高三英语：写作", rooms().get(11));
		// Page 3 is past the last: the server's message ends loading, the rooms stay.
		grid.smoothScrollToPosition(grid.getAdapter().getCount() - 1);
		// Page 3 adds no rooms, so the only sign that it was answered is the footer text switching
		// to the library's no-more string.
		String noMore = activity.getString(in.srain.cube.R.string.cube_views_load_more_loaded_no_more);
		// The load-more footer: the last full-width row.
		TextView footer = grid.getAdapter().getView(grid.getAdapter().getCount() - 2, null, grid)
				.findViewById(in.srain.cube.R.id.cube_views_load_more_default_footer_text_view);
		// The room count must still be 12 after that answer.
		waitFor(() -> noMore.contentEquals(footer.getText()));
		assertEquals(12, rooms().size());
	}

	@Test
	public void aRefreshThatOvertakesALoadMoreShowsPageOneThenPageTwo() throws Exception {
		PtrFrameLayout frame = activity.findViewById(R.id.main_load_more_grid_view_ptr_frame);
		waitFor(() -> !frame.isRefreshing());
		// The end of the grid asks for page 2; a refresh starts before it came.
		synchronized (backend) {
			// Holding the backend's monitor keeps its request handling blocked. The page-2 request
			// made by this scroll therefore waits, and waitForARequest confirms that it does.
			grid.smoothScrollToPosition(grid.getAdapter().getCount() - 1);
			waitForARequest();
			frame.autoRefresh();
			// The refresh starts and runs for a second while the page-2 answer is still held. Both
			// requests are answered only once the block ends.
			runFor(Duration.ofSeconds(1));
		}
		waitFor(() -> !frame.isRefreshing());
		// Once both answers are in, the grid shows page one alone, so the late page 2 must not
		// have been appended to the refreshed list. A further scroll must still load page 2.
		assertEquals(10, rooms().size());
		assertEquals("高一数学：函数", rooms().get(0));
		grid.smoothScrollToPosition(grid.getAdapter().getCount() - 1);
		waitFor(() -> rooms().size() == 12);
		assertEquals("高三英语：写作", rooms().get(11));
	}

	@Test
	public void adsShowTheTopThreeTurnWithSwipesAndEnterTheirRoom() throws Exception {
		LinearLayout pagerLayout = activity.findViewById(R.id.view_pager_content);
		ViewPager pager = (ViewPager) pagerLayout.getChildAt(0);
		// The pager has one page for each of the top three rooms. The caption and the first dot
		// follow page 0 at start.
		assertEquals(3, pager.getAdapter().getCount());
		TextView caption = activity.findViewById(R.id.adv_text);
		assertEquals("高一数学：函数", caption.getText().toString());
		assertEquals(R.mipmap.point_focused, dot(R.id.adv_point1));
		// The first page, laid out first, is the top room's ad.
		click(pager.getChildAt(0));
		assertEquals("1", started().getStringExtra("roomId"));
		// The pager turns by itself every 3 s, each page as long as the first.
		waitFor(() -> pager.getCurrentItem() == 1);
		// Measured on the wall clock. The gap between two turns must stay under 4.5 s, which is a
		// 3 s period plus margin for waitFor's polling.
		long turned = System.currentTimeMillis();
		assertEquals("高一物理：力学", caption.getText().toString());
		waitFor(() -> pager.getCurrentItem() == 2);
		assertTrue(System.currentTimeMillis() - turned < 4500);

		// The caption and all three dots are checked right after setCurrentItem: page 2 shows the
		// third room, its dot is focused and the other two are not.
		pager.setCurrentItem(2);
		assertEquals("高二化学：有机物", caption.getText().toString());
		assertEquals(R.mipmap.point_focused, dot(R.id.adv_point3));
		assertEquals(R.mipmap.point_unfocused, dot(R.id.adv_point1));
		assertEquals(R.mipmap.point_unfocused, dot(R.id.adv_point2));

		// The rotation, the newest thread turning pages, ends with the home.
		Thread turning = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getMethodName().equals("atomicOption")))
				.max(Comparator.comparingLong(Thread::getId)).get();
		// Destroying the home must end the rotation thread. The loop interrupts it on every poll,
		// which wakes it from any sleep or wait, and passes only once the thread has exited.
		controller.pause().stop().destroy();
		waitFor(() -> {
			turning.interrupt();
			return !turning.isAlive();
		});
	}

	@Test
	public void pullingTheGridDownByTouchReloadsIt() throws Exception {
		// With room 1 removed from the backend, a reload is visible because room 2 becomes the
		// first room.
		backend.rooms.remove("1");
		// The first load's header stays for a second.
		runFor(Duration.ofSeconds(2));
		// The drag is one down, thirteen moves and one up, all from downtime t. Each move is 50 px
		// lower, from y 60 to 660, and event times run t+y ms. This 650 px pull is long enough to
		// set off the refresh.
		View frame = activity.findViewById(R.id.main_load_more_grid_view_ptr_frame);
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 660; y += 50) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 660, 0));
		waitFor(() -> rooms().size() == 10 && "高一物理：力学".equals(rooms().get(0)));
	}

	/**
	 * Tells which mipmap an indicator dot shows by the resource its drawable was created from.
	 */
	private int dot(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void searchBoxOpensSearchWithItsKeywordOnEnterAndNothingWhenEmpty() throws Exception {
		EditText search = activity.findViewById(R.id.search_edit);
		// Enter on an empty box must start nothing.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// With text in the box, Enter opens SearchActivity and passes the text as the keywords
		// extra.
		search.setText("数学");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("数学", intent.getStringExtra("keywords"));
	}

	@Test
	public void popupRowsOpenScanSearchAndLive() throws Exception {
		click(activity.findViewById(R.id.main_bar_plus));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView rows = popup.getContentView().findViewById(R.id.pop_list);
		Class<?>[] opens = {MipcaActivityCapture.class, SearchActivity.class, LiveRoomListActivity.class};
		for (int i = 0; i < 3; i++) {
			// Each row is clicked with a freshly built row view. None of the three starts carries
			// a keywords extra, so the search row opens an empty search.
			rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(opens[i].getName(), intent.getComponent().getClassName());
			assertNull(intent.getStringExtra("keywords"));
		}
		assertEquals("搜索课程", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.pop_text)).getText());
	}

	@Test
	public void enteringARoomOpensThePlayerAsAGuestAndRecordsTheVisit() throws Exception {
		// Adapter position 2 holds the first room and position 3 the second, because the positions
		// before them belong to the grid's header row.
		grid.performItemClick(null, 2, 2);
		Intent intent = started();
		assertEquals(VlcVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("roomId"));
		RoomInfo room = (RoomInfo) intent.getSerializableExtra("roomInfo");
		assertEquals("高一数学：函数", room.getClassRoomName());
		assertEquals("math1", room.getStreamName());
		UserInfo user = (UserInfo) intent.getSerializableExtra("userInfo");
		// No user is stored, so the player is given a guest user of type "0", and the userid extra
		// is that guest's id.
		assertEquals("0", user.getGuyType());
		assertEquals(user.getUserID(), intent.getStringExtra("userid"));
		List<RoomListInfo> recent = new ArrayList<>();
		// With a list to fill, page 1 and an empty room id, the call reads the user's recent
		// rooms. Room 1 must head them with visit count 321.
		assertEquals("success", new HttpGet().updateRecentRoomList(recent, 1, user.getUserID(), ""));
		assertEquals("1", recent.get(0).getRoomid());
		assertEquals("321", recent.get(0).getRoomvisitcount());
	}

	@Test
	public void enteringARoomThatIsGoneSaysSo() throws Exception {
		// With the teacher stored, tapping room 2 after the backend dropped it must show the
		// room-missing toast and start no activity.
		storeUser("100", "张老师", "1");
		backend.rooms.remove("2");
		grid.performItemClick(null, 3, 3);
		waitForToast("访问房间不存在");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
