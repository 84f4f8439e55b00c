/* Stand-in for libVLC (a native video renderer that can't be had here): only what the app calls.
 * Hands player events to the added handlers as a message whose data holds "event". */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandler {
	public static final int MediaPlayerPlaying = 260;

	private static final EventHandler instance = new EventHandler();
	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public static EventHandler getInstance() {
		return instance;
	}

	public void addHandler(Handler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	void callback(int event) {
		for (Handler handler : handlers) {
			Bundle data = new Bundle();
			data.putInt("event", event);
			Message msg = Message.obtain();
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
