/* Stand-in for libVLC (a native video renderer that can't be had here): only what the app calls. */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
