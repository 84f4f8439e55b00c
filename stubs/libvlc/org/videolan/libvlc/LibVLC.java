/* Stand-in for libVLC (a native video renderer that can't be had here): only what the app calls.
 * It decodes nothing: playMRL counts as playing once a TCP connection to the MRL's host and port
 * (1935 when none) opens, then sends MediaPlayerPlaying; stop() ends it. */
package org.videolan.libvlc;

import android.view.Surface;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class LibVLC {
	private volatile Socket stream;

	public void eventVideoPlayerActivityCreated(boolean created) {
	}

	public void attachSurface(Surface surface, IVideoPlayer player) {
	}

	public void detachSurface() {
	}

	public boolean isPlaying() {
		return stream != null;
	}

	public void playMRL(final String mrl) {
		stop();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = new Socket();
				try {
					URI uri = URI.create(mrl);
					socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
					stream = socket;
					EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
				} catch (Exception e) {
					try {
						socket.close();
					} catch (Exception ignored) {
					}
				}
			}
		}).start();
	}

	public void stop() {
		Socket socket = stream;
		stream = null;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ignored) {
		}
	}
}
