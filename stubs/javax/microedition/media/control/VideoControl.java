/*
 * Stand-in for the phone's camera API (JSR-135), which MicroEmulator lacks: only the members that
 * this app calls. The working camera behind it is in stubs/ too.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	/** Video drawn straight onto the Canvas given to initDisplayMode. */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	/**
	 * An image of the camera's current view, encoded as imageType says ("encoding=png&width=...");
	 * null asks for the default format.
	 */
	byte[] getSnapshot(String imageType) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;
}
