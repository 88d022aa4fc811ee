/*
 * Drives the MIDlet through Phone, which runs it headless and chooses its commands the way a user
 * would, then checks the screens, the stored settings and the resources released on exit. Each
 * test begins with Phone.start, which empties the record store, so no test sees another's
 * settings; only Phone.restart keeps them, and the settings test relies on that to show they
 * persist. Private state such as the controller, its worker and its record store is read by
 * reflection through Phone.field, so renaming those fields breaks these tests. Screens change on
 * the app's own threads, hence waitFor and waitForTitle instead of direct reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Start, Help, Settings and Exit, driven through the MIDlet's own commands.
 */
public class AppTest {

	/**
	 * Returns the first item whose label matches exactly, so an item with a repeated label is
	 * never found. The return after fail is never reached, since fail throws, but the compiler
	 * needs it. CameraTest and SettingsFormTest use it as well.
	 */
	static Item item(Form form, String label) {
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		fail("no item " + label);
		return null;
	}

	@Test
	public void startShowsTheMainForm() {
		Phone phone = Phone.start();
		Form main = (Form) phone.current();
		assertEquals("m3Dcam v1.0.0", main.getTitle());
		// Phone.labels joins the commands in the order getCommands holds them, so adding or
		// reordering a command on the main form changes this expected string.
		assertEquals("Exit,New photo,Help,Settings", Phone.labels(main));
		// The loop keeps the last ImageItem and the last StringItem it meets; a form with no
		// ImageItem leaves glasses null, and the test then fails with a NullPointerException
		// rather than an assertion.
		ImageItem glasses = null;
		String text = null;
		for (int i = 0; i < main.size(); i++) {
			if (main.get(i) instanceof ImageItem) {
				glasses = (ImageItem) main.get(i);
			} else if (main.get(i) instanceof StringItem) {
				text = ((StringItem) main.get(i)).getText();
			}
		}
		assertNotNull(glasses.getImage());
		assertEquals("Create 3D photos with your mobile phone!", text);
	}

	@Test
	public void aResumeKeepsTheControllerAndItsScreen() throws Exception {
		Phone phone = Phone.start();
		Object controller = Phone.field(phone.midlet, "controller");
		phone.press("New photo");
		Displayable capture = phone.waitForTitle("1. LEFT EYE");
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		// Pausing and then starting again is what a phone does around a suspend; the == checks
		// require the very same controller and capture screen afterwards, not new ones.
		access.pauseApp();
		access.startApp();
		assertTrue(controller == Phone.field(phone.midlet, "controller"));
		assertTrue(capture == phone.current());
	}

	@Test
	public void helpShowsItsImagesAndGoesBack() {
		Phone phone = Phone.start();
		Displayable main = phone.current();
		phone.press("Help");
		Form help = (Form) phone.waitForTitle("Help");
		int images = 0;
		for (int i = 0; i < help.size(); i++) {
			if (help.get(i) instanceof ImageItem) {
				assertNotNull(((ImageItem) help.get(i)).getImage());
				images++;
			}
		}
		// Only ImageItems are counted, and each must have a loaded image.
		assertEquals(3, images);
		phone.press("Back");
		// Back must return to the same main Displayable object that was current before Help.
		phone.waitFor("the main form", () -> phone.current() == main);
	}

	@Test
	public void settingsAreSavedResetCancelledAndKept() {
		Phone phone = Phone.start();
		phone.press("Settings");
		SettingsForm settings = (SettingsForm) phone.waitForTitle("Settings");
		// Photo size index 1 is what a fresh record store shows; the check after Reset expects the
		// same index.
		assertEquals(1, ((ChoiceGroup) item(settings, "Photo size:")).getSelectedIndex());

		// Save: 320x240, portrait, PNG, 25%, greyscale.
		((ChoiceGroup) item(settings, "Photo size:")).setSelectedIndex(3, true);
		((ChoiceGroup) item(settings, "Orientation:")).setSelectedIndex(1, true);
		((ChoiceGroup) item(settings, "Encoding:")).setSelectedIndex(3, true);
		((ChoiceGroup) item(settings, "Preview size:")).setSelectedIndex(2, true);
		((ChoiceGroup) item(settings, "Filter:")).setSelectedIndex(1, true);
		phone.press("Save");
		phone.dismissAlert("Saved!", "Settings saved.");
		assertEquals("m3Dcam v1.0.0", phone.current().getTitle());
		// Photo size index 3 with portrait orientation gives width 240 and height 320, and the
		// Encoding index 3 is sent as encoding=png.
		assertEquals("encoding=png&width=240&height=320", settings.requestParams);
		// Preview mode 2 is the 0.25 factor in Utils.SCALE_NAMES.
		assertEquals(2, settings.getPreviewMode());

		// Cancel leaves them.
		phone.press("Settings");
		phone.waitForTitle("Settings");
		((ChoiceGroup) item(settings, "Photo size:")).setSelectedIndex(1, true);
		phone.press("Cancel");
		phone.waitForTitle("m3Dcam v1.0.0");
		// Cancel drops the changed size choice, so requestParams still holds the last saved value.
		assertEquals("encoding=png&width=240&height=320", settings.requestParams);

		// Kept after a new start.
		phone.press("Exit");
		// restart keeps the record store files under target/phone, so the new MIDlet loads the
		// saved choices; start would delete them.
		phone = Phone.restart();
		phone.press("Settings");
		settings = (SettingsForm) phone.waitForTitle("Settings");
		assertEquals(3, ((ChoiceGroup) item(settings, "Photo size:")).getSelectedIndex());
		assertEquals(1, ((ChoiceGroup) item(settings, "Filter:")).getSelectedIndex());
		assertEquals("encoding=png&width=240&height=320", settings.requestParams);

		// Reset stores the defaults.
		phone.press("Reset");
		phone.dismissAlert("Reset!", "Settings reset and saved.");
		// Reset sets preview mode 1 and filter 0 on the form and also stores them, which the
		// restart below confirms with photo size index 1 and encoding index 0.
		assertEquals(1, settings.getPreviewMode());
		assertEquals(0, settings.filter);
		phone.press("Exit");
		phone = Phone.restart();
		phone.press("Settings");
		settings = (SettingsForm) phone.waitForTitle("Settings");
		assertEquals(1, ((ChoiceGroup) item(settings, "Photo size:")).getSelectedIndex());
		assertEquals(0, ((ChoiceGroup) item(settings, "Encoding:")).getSelectedIndex());
	}

	@Test
	public void exitReleasesEverything() throws Exception {
		Phone phone = Phone.start();
		StereoController controller = (StereoController) Phone.field(phone.midlet, "controller");
		// The worker sits two private fields deep: the controller's uploader, then that object's
		// own uploader.
		HttpWorker worker = (HttpWorker) Phone.field(Phone.field(controller, "uploader"), "uploader");
		RecordStore store = (RecordStore) Phone.field(Phone.field(controller, "cameraSetup"), "rs");
		phone.press("New photo");
		phone.waitForTitle("1. LEFT EYE");
		// The camera object and its player exist only after New photo, so the player is captured
		// here to check its state after Exit.
		Object camera = Phone.field(controller, "frameGrabber");
		javax.microedition.media.Player player = (javax.microedition.media.Player) Phone.field(camera, "player");
		phone.press("Exit");
		// Exit must set the worker's stopped flag, close the record store (so getNumRecords throws
		// RecordStoreNotOpenException), drop and close the player, and end the MIDlet so it is no
		// longer current.
		assertTrue((Boolean) Phone.field(worker, "stopped"));
		try {
			store.getNumRecords();
			fail("the record store is still open");
		} catch (RecordStoreNotOpenException expected) {
		}
		assertNull(Phone.field(camera, "player"));
		assertEquals(javax.microedition.media.Player.CLOSED, player.getState());
		assertFalse(MIDletBridge.getCurrentMIDlet() == phone.midlet);
	}
}
