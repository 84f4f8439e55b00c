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
	/** The connection playMRL is opening; stop() or a newer playMRL drops it. */
	private volatile Socket opening;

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
		final Socket socket = new Socket();
		opening = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URI uri = URI.create(mrl);
					socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
					if (opening != socket) {
						throw new IllegalStateException("stopped");
					}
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
		opening = null;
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
