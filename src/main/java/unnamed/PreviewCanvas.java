package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas used to display camera input, a preview image or a status text.
 */
public final class PreviewCanvas extends Canvas {
    /**
     * The main class controlling the stereo process
     */
    private StereoController controller = null;
    /**
     * Player to control the camera
     */
    public CameraPlayer camera = null;
 	/**
     * The image to display
     */
	private Image previewImage = null;
    /**
     * current preview image width
     */
	private int previewWidth;
    /**
     * current preview image height
     */
	private int previewHeight;
 	/**
     * current screen width
     */
	private int screenWidth;
    /**
     * current screen height
     */
    private int screenHeight;
    /**
     * status text shown when there is no preview image
     */
    private String statusText = "";
  	/**
     * Font to use, will use default
     */
    private Font font = null;
    /**
     * Height of the font baseline in pixels
     */
    private int fontBaseline;

    public PreviewCanvas(StereoController cont) {
		// Full screen mode is switched off before the size is read, so the stored size matches the
		// visible area.
		this.setFullScreenMode(false);
		controller = cont;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        font = Font.getDefaultFont();
        fontBaseline = font.getBaselinePosition();
	}

    /**
     * Stores the new screen size and refits the camera display.
	 *
	 * @param w the new values for width
	 * @param h the new values for height
	 */
	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		this.screenHeight = h;
		if (camera != null) {
			// Refits the camera video to the new size.
			camera.setFullScreen();
		}
		this.repaint();
	}

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
        repaint();
        // serviceRepaints blocks until painting is done, so the text shows even if the caller
        // keeps the thread busy.
        serviceRepaints();
    }

    /**
     * Paint the screen. Displays a black background with the status text centred,
     * or the centred preview image with a "Preview" label in its top left corner.
     *
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        int x = 0;
        int y = 0;

        if (previewImage == null) {
            g.setColor(0); //black
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);  // White text

            // Placing the top half a font height above the middle centres one line vertically.
            g.drawString(statusText,
					screenWidth / 2,
					screenHeight / 2 - Font.getDefaultFont().getHeight() / 2,
					Graphics.HCENTER | Graphics.TOP);

        } else {
            // Centres the image; with a 240 screen and a 200 image, x = 20. A larger image gets a
            // negative offset and is clipped evenly on both sides.
            x = (screenWidth - previewWidth) >> 1;
            y = (screenHeight - previewHeight) >> 1;

            g.setColor(0); //black
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(previewImage, x, y, Graphics.TOP | Graphics.LEFT);

            // The colour is still black, so this draws a box behind the label, one pixel wider
            // than the text and one below the baseline.
            g.fillRect(x, y, font.stringWidth("Preview") + 1, fontBaseline + 1);
            g.setColor(0xffffff);  // White text
            g.drawString("Preview", x, y, Graphics.TOP | Graphics.LEFT);
        }
   }

    /**
     * Passes the pressed key to the controller.
     *
     * @param keyCode the key code
     */
    public final void keyPressed(int keyCode) {
        // Every key is passed on, not only fire.
        controller.handleFireKey(keyCode);
    }
}
