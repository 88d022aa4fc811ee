/*
 * Stand-in for the phone's media Manager: MicroEmulator's own returns no player for a camera.
 * "capture://video" and "capture://image" open the stand-in camera (standin.Camera); any other
 * locator is a device this phone lacks. It must stand before MicroEmulator's jar on the class path.
 */
package javax.microedition.media;

import java.io.IOException;

import standin.Camera;

public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator) || "capture://image".equals(locator)) {
			return new Camera();
		}
		throw new MediaException("No such device: " + locator);
	}
}
