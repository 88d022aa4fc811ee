/*
 * Stand-in for the phone's camera: a Player with its VideoControl. Each snapshot is the next photo
 * of the folder that the system property camera.dir names, in file-name order, wrapping round,
 * scaled to the width and height that the snapshot's parameters give and encoded as they say.
 * It shows no live video.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class Camera implements Player, VideoControl {

	/** How many snapshots all cameras have taken: the next photo of the folder. */
	private static int shots = 0;

	private int state = UNREALIZED;

	public void realize() throws MediaException {
		check(UNREALIZED);
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	/**
	 * Unlike MMAPI, where prefetch moves a player to PREFETCHED, this stub only realizes it, so
	 * getState still gives REALIZED afterwards.
	 */
	public void prefetch() throws MediaException {
		realize();
	}

	public void start() throws MediaException {
		check(UNREALIZED);
		state = STARTED;
	}

	public void stop() throws MediaException {
		check(UNREALIZED);
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	/** A closed camera, or one not yet in this state, takes no call. */
	private void check(int atLeast) {
		if (state == CLOSED || state < atLeast) {
			throw new IllegalStateException(state == CLOSED ? "The camera is closed" : "The camera is not realized");
		}
	}

	/**
	 * This does nothing in this stub, so the state stays as it is; in MMAPI, deallocate moves a
	 * prefetched or started player back to REALIZED.
	 */
	public void deallocate() {
	}

	public void close() {
		state = CLOSED;
	}

	public int getState() {
		return state;
	}

	public Control getControl(String type) {
		check(REALIZED);
		return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
	}

	public Control[] getControls() {
		check(REALIZED);
		return new Control[] { this };
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("A camera has no media time");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-camera";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are ignored in this stub, so no STARTED, STOPPED or CLOSED events are ever
	 * delivered, unlike MMAPI players.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	/**
	 * The canvas argument is ignored and no video is ever drawn, whereas MMAPI expects a Canvas
	 * here for USE_DIRECT_VIDEO.
	 */
	public Object initDisplayMode(int mode, Object canvas) {
		if (mode != USE_DIRECT_VIDEO) {
			throw new IllegalArgumentException("Only USE_DIRECT_VIDEO is supported");
		}
		return null;
	}

	public void setVisible(boolean visible) {
	}

	public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
	}

	/**
	 * imageType is like "encoding=png&width=640&height=480"; null, or no encoding, gives JPEG.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		check(REALIZED);
		String format = "jpeg";
		int width = 0;
		int height = 0;
		String[] params = imageType == null ? new String[0] : imageType.split("&");
		for (int i = 0; i < params.length; i++) {
			String[] pair = params[i].split("=", 2);
			if (pair.length < 2) {
				continue;
			}
			if (pair[0].equals("encoding")) {
				format = pair[1].toLowerCase();
			} else if (pair[0].equals("width")) {
				width = Integer.parseInt(pair[1]);
			} else if (pair[0].equals("height")) {
				height = Integer.parseInt(pair[1]);
			}
		}
		if (format.equals("jpg") || format.equals("none")) {
			format = "jpeg";
		}
		if (!format.equals("jpeg") && !format.equals("png")) {
			throw new MediaException("Unsupported encoding: " + format);
		}
		try {
			BufferedImage photo = ImageIO.read(nextPhoto());
			if (width <= 0 || height <= 0) {
				width = photo.getWidth();
				height = photo.getHeight();
			}
			BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = shot.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(photo, 0, 0, width, height, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(shot, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new MediaException("Could not read the photo: " + e.getMessage());
		}
	}

	private static synchronized File nextPhoto() throws MediaException {
		String dir = System.getProperty("camera.dir");
		File[] photos = dir == null ? null : new File(dir).listFiles(
				(folder, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png)"));
		if (photos == null || photos.length == 0) {
			throw new MediaException("No photos in camera.dir: " + dir);
		}
		Arrays.sort(photos);
		return photos[shots++ % photos.length];
	}
}
