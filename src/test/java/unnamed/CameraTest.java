/*
 * Exercises capture and alignment with one-colour PNG photos that photos() writes into a folder
 * under target/ and names through the camera.dir property. takePair drives the two capture screens
 * and the alignment alert, and each test then checks the red/cyan preview, the key-driven shifts
 * or the error path. The photos are taken in file order, 0.png for the left eye and 1.png for the
 * right. The @After method clears both properties, since they are JVM-wide and would otherwise
 * reach later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.After;
import org.junit.Test;

/**
 * The photo pair and its alignment, with the stand-in camera taking photos that the test makes.
 */
public class CameraTest {

	/** A folder of one-colour photos, taken in this order. */
	static void photos(String name, int[] colours, int[] widths) throws Exception {
		File dir = new File("target/" + name);
		dir.mkdirs();
		for (int i = 0; i < colours.length; i++) {
			// The height is three quarters of the width, so 640 gives 640x480 and 320 gives
			// 320x240; two photos differ in size only where their widths do.
			BufferedImage image = new BufferedImage(widths[i], widths[i] * 3 / 4, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(colours[i]));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			ImageIO.write(image, "png", new File(dir, i + ".png"));
		}
		System.setProperty("camera.dir", dir.getPath());
		// Auto encoding takes PNG, so the colours arrive as they were.
		System.setProperty("video.snapshot.encodings", "encoding=png");
	}

	@After
	public void clear() {
		System.clearProperty("camera.dir");
		System.clearProperty("video.snapshot.encodings");
	}

	/**
	 * With withFire the game key -5 is pressed and released instead of choosing Capture, so both
	 * ways of capturing are covered. The alert shown after the second photo must be dismissed
	 * before the alignment canvas becomes current.
	 */
	static Canvas takePair(Phone phone, boolean withFire) {
		phone.press("New photo");
		Canvas capture = (Canvas) phone.waitForTitle("1. LEFT EYE");
		assertEquals("Waiting", Phone.field(capture, "statusText"));
		if (withFire) {
			phone.key(-5);
		} else {
			phone.press("Capture");
		}
		phone.waitForTitle("2. RIGHT EYE");
		if (withFire) {
			phone.key(-5);
		} else {
			phone.press("Capture");
		}
		phone.dismissAlert("Alignment", "Use KEYPAD");
		return (Canvas) phone.current();
	}

	@Test
	public void aPairMakesARedCyanPreview() throws Exception {
		photos("pair", new int[] { 0xC82814, 0x1E96DC }, new int[] { 640, 640 });
		Phone phone = Phone.start();
		Canvas align = takePair(phone, false);
		assertTrue(align instanceof AlignCanvas);
		// Worked example: red 0xC8 from the left photo 0xC82814 and green 0x96 and blue 0xDC from
		// the right photo 0x1E96DC make 0xC896DC; the mask drops the alpha byte.
		int[] screen = phone.paint(align);
		// Red from the left photo, green and blue from the right.
		assertEquals(0xC896DC, screen[screen.length / 2] & 0xFFFFFF);
		StereoController controller = (StereoController) Phone.field(phone.midlet, "controller");
		// A 640x480 pair at the default preview mode 1 (factor 0.5) scales to 320x240.
		assertEquals(320, Phone.field(controller, "scaledWidth"));
		assertEquals(240, Phone.field(controller, "scaledHeight"));
	}

	@Test
	public void arrowKeysMoveTheLayersFasterUntilReleased() throws Exception {
		photos("align", new int[] { 0x800000, 0x008080 }, new int[] { 640, 640 });
		Phone phone = Phone.start();
		takePair(phone, true);
		StereoController controller = (StereoController) Phone.field(phone.midlet, "controller");
		// Key -4 raises offsetX. The first press moves one step; the repeat while held moves two
		// more, to 3; the release sets velocityX back to 0, so the next press and release moves a
		// single step again, to 4.
		phone.display.keyPressed(-4);
		waitForShift(phone, controller, "offsetX", 1);
		phone.display.keyRepeated(-4);
		waitForShift(phone, controller, "offsetX", 3);
		phone.display.keyReleased(-4);
		phone.waitFor("the release", () -> Phone.field(controller, "velocityX").equals(0));
		phone.key(-4);
		waitForShift(phone, controller, "offsetX", 4);
		// Each key call presses and releases, so -1 twice moves one step each time and offsetY
		// ends at -2.
		phone.key(-1);
		phone.key(-1);
		waitForShift(phone, controller, "offsetY", -2);

		// A new pair starts unshifted.
		takePair(phone, false);
		// Taking a new pair must set offsetX back to 0.
		assertEquals(0, Phone.field(controller, "offsetX"));
	}

	private static void waitForShift(Phone phone, StereoController controller, String axis, int shift) {
		// Polls because the offset is read from the controller while the app is still handling the
		// key; equals compares the boxed field with the boxed shift.
		phone.waitFor(axis + " " + shift, () -> Phone.field(controller, axis).equals(shift));
	}

	@Test
	public void photosOfDifferentSizesEndInTheErrorAlert() throws Exception {
		// A 640x480 left photo and a 320x240 right photo.
		photos("sizes", new int[] { 0x800000, 0x008080 }, new int[] { 640, 320 });
		Phone phone = Phone.start();
		phone.press("Settings");
		SettingsForm settings = (SettingsForm) phone.waitForTitle("Settings");
		((ChoiceGroup) AppTest.item(settings, "Photo size:")).setSelectedIndex(0, true);
		// The stand-in has no "capture://devcam1": the camera falls back to capture://video.
		((ChoiceGroup) AppTest.item(settings, "Camera:")).setSelectedIndex(1, true);
		phone.press("Save");
		phone.dismissAlert("Saved!", "Settings saved.");
		phone.press("New photo");
		phone.waitForTitle("1. LEFT EYE");
		phone.press("Capture");
		phone.waitForTitle("2. RIGHT EYE");
		phone.press("Capture");
		// The error comes only after the second capture, once both photos exist.
		phone.dismissAlert("Error", "An error occured.");
		// The failed capture does not block the next one: FIRE tries again, on the released camera.
		phone.key(-5);
		phone.dismissAlert("Error", "Player was null");
	}
}
