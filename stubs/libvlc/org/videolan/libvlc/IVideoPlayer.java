/* Stand-in for libVLC (a native video renderer that can't be had here): only what the app calls. */
package org.videolan.libvlc;

public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
