package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * This class is a thin encapsulation of the camera Player object and its VideoControl.
 */
public final class CameraPlayer {

    /**
     * The canvas to display the preview.
     */
    private PreviewCanvas canvas;
    /**
     * The camera player.
     */
    private Player player;
    /**
     * The video control.
     */
    private VideoControl videoControl;
    /**
     * Holds whether the player is running.
     */
    private boolean running;
    /**
     * The raw image.
     */
    private byte[] snapshotData;
    /**
     * Camera locator and properties.
     */
    private String locator;

    /**
     * Constructs a CameraPlayer object. States that {@code CameraPlayer}
     * is attached to the preview canvas and the capture mode is set to not running.
     *
     * @param preview   the preview canvas
     */
    public CameraPlayer(PreviewCanvas preview) throws ChainedException {
        this.canvas = preview;
        running = false;
    }

    /**
     * Creates and realizes the camera Player object with a camera locator and sets up
     * its VideoControl on the preview canvas.
     *
     * @return the camera mode: 0 for the requested locator, 1 for video capture, 2 for image capture
     */
    public final int startCamera(String cameraLocator) throws ChainedException {
        boolean cameraOK = false;
        int cameraMode = -1;

        if (cameraLocator != null) {
            try {
                player = Manager.createPlayer("capture://" + cameraLocator);
                cameraOK = true;
                cameraMode = 0;
            } catch (Exception ignored) {
            }
        }

        if (!cameraOK) {
            // Fall back to the generic video and image capture devices.
            try {
                player = Manager.createPlayer("capture://video");
                cameraMode = 1;
            } catch (Exception videoEx) {
                try {
                    player = Manager.createPlayer("capture://image");
                    cameraMode = 2;
                } catch (Exception imageEx) {
                    throw new ChainedException("Could not access camera [1].", imageEx);
                }
            }
        }

        // A null locator asked for the device default, so whichever fallback succeeded is reported
        // as mode 0.
        if ((cameraLocator == null) && (player != null)) {
            cameraMode = 0;
        }

        try {
            // Controls are only available once the player is realized, so realize must come before
            // getControl.
            player.realize();

            //The VideoControl object controls the display of the video on the device screen.
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl == null) {
                // The IOException handler below releases again; releasePlayer tolerates a second
                // call because it nulls player.
                releasePlayer();
                throw new IOException("Could not access video control");
            } else {
                // USE_DIRECT_VIDEO draws straight onto the preview canvas, which must be a Canvas.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            }
        } catch (IOException ioEx) {
            // Every failure releases the player so no half-set-up player is left behind.
            releasePlayer();
            throw new ChainedException("Could not create control [1]", ioEx);
        } catch (MediaException me) {
            releasePlayer();
            throw new ChainedException("Could not create control [2]", me);
        } catch (SecurityException se) {
            releasePlayer();
            throw new ChainedException("Could not create control [3]", se);
        }

        return cameraMode;
    }

    /**
     * Sets/Unsets the preview on screen.
     *
     * @param visible true for visible, false for invisible
     */
    private void setVideoVisible(boolean visible) {
        if (videoControl != null) {
            videoControl.setVisible(visible);
        }
    }

	/**
	 * Releases the reference to the player and the control. Thus
	 * throwing them to garbage collection.
	 */
	public final void releasePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
		videoControl = null;
		running = false;
	}

	/**
	 * Takes a picture with the {@code VideoControl} and the given format parameters. If
	 * those fail, falls back to the default format and marks the canvas title with " *".
	 *
	 * @return the snapshot bits as byte[]
	 */
	public final byte[] takeSnapshot(String params) throws ChainedException {
		// player and videoControl are set and cleared together, so a non-null player comes with
		// its control.
		if (player != null) {
			try {
				snapshotData = videoControl.getSnapshot(params);
			} catch (MediaException me) {
				try {
					// Null asks for the device's default snapshot format. The " *" marks that the
					// given parameters were not used, and each fallback appends another one.
					snapshotData = videoControl.getSnapshot(null);
					canvas.setTitle(canvas.getTitle() + " *");
				} catch (MediaException ex) {
					throw new ChainedException("Unable to take photo : " + ex);
				}
			} catch (SecurityException se) {
				throw new ChainedException("Insufficient privileges");
			} catch (Exception ex) {
				throw new ChainedException("Encoding invalid. Change in settings.");
			}
		} else {
			throw new ChainedException("Player was null");
		}
		return snapshotData;
	}

    /**
     * Switches the video display to full screen.
     */
    public final void setFullScreen() {
        try {
            videoControl.setDisplayFullScreen(true);
		} catch (Exception e) {
			// Full screen not available; keep the current display size.
		}
    }

    /**
     * Starts using the camera as a capture device.
     *
     * @throws ChainedException if the Player is null or already running, or cannot be started
     */
    public final synchronized void start() throws ChainedException {
        // running is set only after start, full screen and visibility all succeed. A second call
        // throws instead of restarting.
        if (player != null && !running) {
            try {
                player.start();
                setFullScreen();
                setVideoVisible(true);
            } catch (MediaException me) {
                throw new ChainedException("Could not start camera", me);
            } catch (SecurityException se) {
                throw new ChainedException("Could not start camera", se);
            }
            running = true;
        } else {
            throw new ChainedException("Player was null or active");
        }
    }

    /**
     * Stops the camera.
     *
     * @throws ChainedException if the Player cannot be stopped
     */
    public final synchronized void stop() throws ChainedException {
        // Does nothing when not running; if stop throws, running stays true.
        if (player != null && running) {
            try {
                videoControl.setVisible(false);
                player.stop();
            } catch (MediaException me) {
                throw new ChainedException("Unable to stop camera", me);
            }
            running = false;
        }
    }
}
