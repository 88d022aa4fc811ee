package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless in this JVM and drives it as a user would.
 * The record store is kept in files under target/, so settings outlive a restart.
 */
final class Phone {

	final MIDlet midlet;
	final DisplayAccess display;

	private Phone() {
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Starts the MIDlet on a record store left by an earlier start. */
	static Phone restart() {
		System.setProperty("user.home", new File("target/phone").getAbsolutePath());
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"--propertiesjad", "src/main/jad/m3Dcam.jad", "com.cymeria.j2me.m3dcam.m3DcamMidlet" });
		Phone phone = new Phone();
		phone.waitFor("the main form", () -> phone.current().getTitle() != null
				&& phone.current().getTitle().startsWith("m3Dcam v"));
		return phone;
	}

	/** Starts the MIDlet on a new, empty record store. */
	static Phone start() {
		deleteTree(new File("target/phone/.microemulator"));
		return restart();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		f.delete();
	}

	Displayable current() {
		return display.getCurrent();
	}

	/** Waits up to 20 s for the app's own threads. */
	void waitFor(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.getAsBoolean()) {
					return;
				}
				Thread.sleep(50);
			} catch (Exception e) {
				// The screen is still changing; look again.
			}
		}
		fail("timed out waiting for " + what + "; on screen: " + describe(current()));
	}

	Displayable waitForTitle(String title) {
		waitFor("\"" + title + "\"", () -> title.equals(current().getTitle()));
		return current();
	}

	static String describe(Displayable d) {
		return d == null ? "nothing" : d.getTitle() + (d instanceof Alert ? ": " + ((Alert) d).getString() : "");
	}

	static Vector commands(Displayable d) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector) m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String labels(Displayable d) {
		StringBuffer sb = new StringBuffer();
		Vector v = commands(d);
		for (int i = 0; i < v.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(((Command) v.elementAt(i)).getLabel());
		}
		return sb.toString();
	}

	/** Chooses the command with this label on the current screen. */
	void press(String label) {
		Displayable d = current();
		Vector v = commands(d);
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			if (c.getLabel().equals(label)) {
				display.commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + describe(d) + " [" + labels(d) + "]");
	}

	/** Waits for an alert with this title, checks its text, and dismisses it. */
	Alert dismissAlert(String title, String textPart) {
		Alert alert = (Alert) waitForTitle(title);
		assertTrue(alert.getString(), alert.getString().indexOf(textPart) >= 0);
		display.commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor("the alert to close", () -> current() != alert);
		return alert;
	}

	void key(int keyCode) {
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** The canvas as it paints itself, as ARGB pixels. */
	int[] paint(Canvas canvas) {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		display.paint(image.getGraphics());
		int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return pixels;
	}

	/** A private field of one of the app's objects. */
	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
