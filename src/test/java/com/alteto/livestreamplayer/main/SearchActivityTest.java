/*
 * Runs SearchActivity from a keywords extra. The first search lists two matches. A search with no
 * match shows a toast and leaves no rows, and the list is laid out at a new height before and
 * after that answer. A later search fills the list again, and tapping a result opens the player
 * with a user id.
 */
package com.alteto.livestreamplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alteto.livestreamplayer.AppTest;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.player.VlcVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SearchActivityTest extends AppTest {

	@Test
	public void searchesShowsNoMatchMessageAndEntersAResult() throws Exception {
		Intent start = new Intent().putExtra("keywords", "数学");
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, start).setup().get();
		ListView list = activity.findViewById(R.id.search_load_more_list_view);
		// "数学" must match exactly two rooms, the second being the senior-three review room.
		waitFor(() -> roomNames(list).size() == 2);
		assertEquals("高三数学：复习", roomNames(list).get(1));

		EditText search = activity.findViewById(R.id.search_edit);
		// The pull-down header stays for a second after each refresh.
		runFor(Duration.ofSeconds(2));
		// Enter in the box starts a new search with the typed text.
		search.setText("音乐");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Laid out at a new height while the answer is on its way, and again once it came, the
		// list holds the rows its adapter was told of.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
		waitForToast("列表没有数据");
		assertTrue(roomNames(list).isEmpty());
		// Restores the list's original height after the empty answer.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);

		runFor(Duration.ofSeconds(2));
		search.setText("物理");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// After the empty result the list must be visible again and hold the two new matches.
		waitFor(() -> list.getVisibility() == View.VISIBLE && roomNames(list).size() == 2);
		assertEquals("高一物理：力学", roomNames(list).get(0));

		list.performItemClick(null, 1, 1);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(VlcVideoActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("11", player.getStringExtra("roomId"));
		UserInfo user = (UserInfo) player.getSerializableExtra("userInfo");
		// No user is stored, yet the player still gets a non-empty user id, and the userid extra
		// matches it.
		assertTrue(user.getUserID().length() > 0);
		assertEquals(user.getUserID(), player.getStringExtra("userid"));
	}
}
