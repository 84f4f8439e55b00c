/*
 * Covers entering a room by QR code. The home popup's scan row starts the scanner for a result,
 * and camera preview frames are fed in until one decodes. The decoded text, handed back to
 * MainActivity, either opens the player or is refused with a toast. frame() draws a real QR code
 * into a preview buffer so the scanner's own decoding runs. scanned() skips the camera and
 * delivers a result text directly, and the home built in openHome receives every result.
 */
package com.alteto.livestreamplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alteto.livestreamplayer.AppTest;
import com.alteto.livestreamplayer.DO.RoomInfo;
import com.alteto.livestreamplayer.DO.UserInfo;
import com.alteto.livestreamplayer.R;
import com.alteto.livestreamplayer.player.VlcVideoActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

public class QrEntryTest extends AppTest {
	/** A code of the live site: a 26-character prefix, then roomID_userID. */
	private static final String SITE = "http://live.example/room/?";
	private MainActivity main;

	@Before
	public void openHome() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A camera preview frame (NV21) that shows the text as a QR code. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// An NV21 frame is a full-size luma plane followed by a half-size interleaved chroma
		// plane, so it takes width*height*3/2 bytes. The fill value 128 makes the chroma neutral.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		// Only the luma plane is written. The 300x300 code is centred, so a 640x480 preview puts
		// its top-left corner at (170, 90). Dark modules get 16 and every other pixel 235, the
		// black and white of video-range luma.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int cx = x - (width - 300) / 2, cy = y - (height - 300) / 2;
				boolean dark = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
				nv21[y * width + x] = (byte) (dark ? 16 : 235);
			}
		}
		return nv21;
	}

	/** The popup's scan row, which opens the scanner for a result. */
	private Intent scan() {
		click(main.findViewById(R.id.main_bar_plus));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView rows = popup.getContentView().findViewById(R.id.pop_list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// Robolectric records a start made for a result in both of its queues. The plain entry is
		// taken off here so that later checks for a next started activity see only newer starts.
		shadowOf(main).getNextStartedActivity();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	@Test
	public void scanningARoomCodeOpensThePlayerWithItsRoomAndUser() throws Exception {
		Intent scan = scan();

		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
		// The scanner's camera is read from its private field so the test can call the preview
		// callback directly.
		Field field = MipcaActivityCapture.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A blank frame holds no code, so the scanner must keep running.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(capture.isFinishing());
		// The text names room 2 and user 100, and the scanner must finish with RESULT_OK once it
		// decodes the frame.
		shadowOf(camera).invokePreviewCallback(frame(SITE + "2_100", size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// Hands the scanner's result intent to MainActivity as the answer to the scan request.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(VlcVideoActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("2", player.getStringExtra("roomId"));
		// The room and the user ids come from the code's text, while the room name and the user's
		// name in the extras come from the backend.
		assertEquals("100", player.getStringExtra("userid"));
		assertEquals("高一物理：力学", ((RoomInfo) player.getSerializableExtra("roomInfo")).getClassRoomName());
		assertEquals("张老师", ((UserInfo) player.getSerializableExtra("userInfo")).getGuyName());
	}

	private void scanned(String text) {
		shadowOf(main).receiveResult(scan(), Activity.RESULT_OK, new Intent().putExtra("result", text));
	}

	@Test
	public void aCodeOfAnotherSiteIsRefused() {
		// Nor does a code of the live site whose room is not a number, or that is too short.
		scanned(SITE + "二_100");
		// A refused code shows the bad-code toast and leaves no dialog showing.
		assertEquals("您扫描的二维码有误", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Shorter than the prefix.
		scanned("http://live.example/");
		assertEquals("您扫描的二维码有误", toast());
		// The same path on another host.
		scanned("http://other.example/room/?2_100");
		assertEquals("您扫描的二维码有误", toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aCodeWithNoUserAsksForALogin() {
		// A code that has a room but no underscore and user id asks for a login and starts
		// nothing.
		scanned(SITE + "2");
		assertEquals("您尚未登录或注册", toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
