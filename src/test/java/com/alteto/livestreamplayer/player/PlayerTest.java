package com.alteto.livestreamplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alteto.livestreamplayer.AppTest;
import com.alteto.livestreamplayer.DO.RoomInfo;
import com.alteto.livestreamplayer.DO.UserComment;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.player.http.HttpGET;
import com.alteto.livestreamplayer.player.service.UpdateCommentsService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PlayerTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<VlcVideoActivity> controller;
	private VlcVideoActivity activity;
	private UpdateCommentsService service;
	private final Intent serviceIntent = new Intent(app, UpdateCommentsService.class);

	/** Opens room 1 for the seed's user, as entering a room does. */
	private void open() throws Exception {
		RoomInfo room = new RoomInfo();
		assertEquals("success", new HttpGET().httpGETRoomInfo(1, room));
		// Robolectric binds no service by itself: the test does the host's part.
		service = Robolectric.buildService(UpdateCommentsService.class, serviceIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
				new ComponentName(app, UpdateCommentsService.class), service.onBind(serviceIntent));
		Intent intent = new Intent(app, VlcVideoActivity.class)
				.putExtra("roomInfo", room)
				.putExtra("userInfo", new UserInfo("100", "1", "张老师", "1", "男", "http://media.example/UploadFile/user.png"))
				.putExtra("roomId", "1")
				.putExtra("userid", "100");
		controller = Robolectric.buildActivity(VlcVideoActivity.class, intent).setup();
		activity = controller.get();
	}

	private void leave() {
		// What the player posted, up to the next frames, runs before the user's key.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
	}

	@After
	public void close() throws Exception {
		if (controller == null) {
			return;
		}
		// The host calls onUnbind once its last client is gone; its polls end before the next test.
		service.onUnbind(serviceIntent);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().startsWith(UpdateCommentsService.class.getName())) {
					while (thread.isAlive()) {
						wake(service, "runnableUpdateMessage");
						wake(service, "RunnableisConnect");
						thread.join(50);
					}
					break;
				}
			}
		}
		if (!activity.isFinishing()) {
			leave();
		}
		controller.pause().stop().destroy();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void playsTheRoomsStreamAndTurnsToLandscape() throws Exception {
		open();
		assertEquals("高一数学：函数", ((TextView) view(R.id.info_bar_roominfo)).getText().toString());
		// The stand-in plays once the room's stream server (the backend's address) answers.
		waitFor(() -> view(R.id.video_loading).getVisibility() == View.GONE);
		assertEquals(View.GONE, view(R.id.video_refresh).getVisibility());

		view(R.id.live_stream_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
		assertEquals(View.GONE, view(R.id.info_bar).getVisibility());
		assertEquals(View.GONE, view(R.id.custom_layout).getVisibility());
		assertEquals(View.GONE, view(R.id.comment_edit_bar).getVisibility());
		View bar = view(R.id.land_screen_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		View video = view(R.id.video);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, bar.getVisibility());
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// It hides itself after 6 s.
		waitFor(() -> {
			wake(activity, "runnableInfoBar");
			return bar.getVisibility() == View.GONE;
		});

		view(R.id.video_fullscreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void aStreamThatDoesNotStartShowsRefreshWhichTriesAgain() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		backend.streamServer = "127.0.0.1:" + port;
		open();
		// Each comment poll counts as 10 s of buffering; past 20 the player gives up.
		waitFor(() -> {
			wake(service, "runnableUpdateMessage");
			return view(R.id.video_refresh).getVisibility() == View.VISIBLE;
		});
		assertEquals(View.GONE, view(R.id.video_loading).getVisibility());

		try (ServerSocket stream = new ServerSocket(port)) {
			click(view(R.id.video_refresh));
			assertEquals(View.GONE, view(R.id.video_refresh).getVisibility());
			stream.accept().close();
			waitFor(() -> view(R.id.video_loading).getVisibility() == View.GONE);
		}
	}

	private CharSequence comment(ListAdapter adapter, int position) {
		return ((TextView) adapter.getView(position, null, null).findViewById(R.id.user_comment)).getText();
	}

	/** The emoji a comment shows at the given character. */
	private Bitmap emoji(CharSequence text, int at) {
		ImageSpan[] spans = ((Spanned) text).getSpans(at, at + 1, ImageSpan.class);
		return ((BitmapDrawable) spans[0].getDrawable()).getBitmap();
	}

	@Test
	public void commentsArePolledAndShownInTheirKinds() throws Exception {
		open();
		ListView comments = (ListView) view(R.id.comment_listview);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 4);
		ListAdapter adapter = comments.getAdapter();
		assertEquals("欢迎来到直播课堂", comment(adapter, 0).toString());
		TextView red = adapter.getView(1, null, null).findViewById(R.id.user_comment);
		assertEquals("请大家准时上课", red.getText().toString());
		assertEquals(Color.RED, red.getCurrentTextColor());
		CharSequence face = comment(adapter, 2);
		assertEquals("好[img]", face.toString());
		assertTrue(emoji(face, 1).sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.emoji_3)));

		// Another viewer's comment, in blue and with an avatar of its own, comes with the next poll.
		// Laid out while the answer is on its way, the list holds the rows its adapter was told of.
		UserInfo other = new UserInfo("200", "1", "小红", "1", "女", "http://media.example/UploadFile/room.png?avatar");
		assertEquals("success", new HttpGET().uploadComments("1", other, "<font color='blue'>蓝色的字</font>"));
		wake(service, "runnableUpdateMessage");
		Thread.sleep(1000);
		comments.layout(comments.getLeft(), comments.getTop(), comments.getRight(), comments.getBottom() - 1);
		waitFor(() -> adapter.getCount() == 5);
		// A row recycled from the first comment shows the blue one's text; recycled back before
		// the blue one's avatar came, it keeps its own avatar.
		ImageLoader.getInstance().clearMemoryCache();
		View row = adapter.getView(0, null, comments);
		ImageView avatar = row.findViewById(R.id.user_img);
		waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.user_icon);
		Bitmap own = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals("蓝色的字", ((TextView) adapter.getView(4, row, comments).findViewById(R.id.user_comment)).getText().toString());
		adapter.getView(0, row, comments);
		Thread.sleep(1000);
		runFor(Duration.ofMillis(100));
		assertSame(own, ((BitmapDrawable) avatar.getDrawable()).getBitmap());

		View picture = adapter.getView(3, null, comments);
		assertEquals(View.GONE, picture.findViewById(R.id.user_comment).getVisibility());
		assertEquals(View.VISIBLE, picture.findViewById(R.id.img_small).getVisibility());
		picture.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ImageView big = popup.getContentView().findViewById(R.id.surf_img_big);
		waitFor(() -> big.getLayoutParams().width > 0);
	}

	@Test
	public void sendsTextWithAPickedEmojiAndNothingWhenEmpty() throws Exception {
		open();
		ListView comments = (ListView) view(R.id.comment_listview);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 4);
		EditText edit = (EditText) view(R.id.comment_edit);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Thread.sleep(500);
		List<UserComment> stored = new ArrayList<>();
		new HttpGET().httpGETCommentList("1", stored);
		assertEquals(4, stored.size());

		edit.setText("你好");
		click(view(R.id.img_expression));
		GridView emojis = (GridView) view(R.id.emoji_gridview);
		assertEquals(View.VISIBLE, view(R.id.emoji_grid_layout).getVisibility());
		emojis.performItemClick(null, 59, 59);
		edit.append("呀");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Laid out while the answer is on its way, the list holds the rows its adapter was told of.
		Thread.sleep(1000);
		comments.layout(comments.getLeft(), comments.getTop(), comments.getRight(), comments.getBottom() - 1);
		waitForToast("提交评论成功");
		assertEquals("", edit.getText().toString());
		ListAdapter adapter = comments.getAdapter();
		assertEquals(5, adapter.getCount());
		CharSequence sent = comment(adapter, 4);
		assertEquals("你好[img]呀", sent.toString());
		assertTrue(emoji(sent, 2).sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.emoji_60)));
	}

	@Test
	public void reportsTheViewerWhileBound() throws Exception {
		open();
		waitFor(() -> backend.presence.containsKey("100/1"));
		// Left, and another room entered before the left room's loops wake: they end unreported.
		UpdateCommentsService left = service;
		left.onUnbind(serviceIntent);
		service = Robolectric.buildService(UpdateCommentsService.class, serviceIntent).create().get();
		service.onBind(serviceIntent);
		backend.presence.clear();
		wake(left, "runnableUpdateMessage");
		wake(left, "RunnableisConnect");
		Thread.sleep(1000);
		assertTrue(backend.presence.isEmpty());
	}

	@Test
	public void favouriteTurnsToCollected() throws Exception {
		open();
		TextView collect = (TextView) view(R.id.player_collect_text);
		assertEquals("not collect", new HttpGET().isCollect("100", "1"));
		waitFor(() -> collect.isClickable() && "收藏".contentEquals(collect.getText()));
		collect.performClick();
		waitFor(() -> "已收藏".contentEquals(collect.getText()));
		assertFalse(collect.isClickable());
		assertEquals("collect", new HttpGET().isCollect("100", "1"));
	}

	@Test
	public void backAsksThenLeavesAndClearsTheRoom() throws Exception {
		open();
		ListView comments = (ListView) view(R.id.comment_listview);
		waitFor(() -> comments.getAdapter() != null);
		leave();
		assertTrue(activity.isFinishing());
		assertNull(VlcVideoActivity.activity);
	}
}
