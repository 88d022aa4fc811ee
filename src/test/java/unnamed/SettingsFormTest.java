/*
 * Checks the requestParams string that Save builds from the Encoding, Orientation, Photo size and
 * Quality choices. saved() opens Settings, selects the given indexes, saves and returns the
 * string. All four calls share one started MIDlet, so each begins from the previous save. The
 * encodings property is cleared in finally so later tests do not inherit it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/**
 * SettingsForm.buildRequestParams, through the Settings form's Save.
 */
public class SettingsFormTest {

	private static String saved(Phone phone, int encoding, int orientation, int size, int quality) {
		phone.press("Settings");
		SettingsForm settings = (SettingsForm) phone.waitForTitle("Settings");
		((ChoiceGroup) AppTest.item(settings, "Encoding:")).setSelectedIndex(encoding, true);
		((ChoiceGroup) AppTest.item(settings, "Orientation:")).setSelectedIndex(orientation, true);
		((ChoiceGroup) AppTest.item(settings, "Photo size:")).setSelectedIndex(size, true);
		((ChoiceGroup) AppTest.item(settings, "Quality:")).setSelectedIndex(quality, true);
		phone.press("Save");
		phone.dismissAlert("Saved!", "Settings saved.");
		return settings.requestParams;
	}

	@Test
	public void requestParamsFollowTheChoices() {
		Phone phone = Phone.start();
		try {
			// Auto takes the first of EncodingStrings' forms that the phone reports.
			System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
			// Photo size index 1 in landscape gives 640x480, and quality index 0 adds no quality
			// part.
			assertEquals("encoding=jpeg&width=640&height=480", saved(phone, 0, 0, 1, 0));
			System.setProperty("video.snapshot.encodings", "encoding=PNG");
			assertEquals("encoding=PNG&width=800&height=600&quality=90", saved(phone, 0, 0, 4, 1));
			// Auto with nothing reported sends no encoding; Default size sends no size.
			System.clearProperty("video.snapshot.encodings");
			// Portrait orientation turns size index 2 into width 360 and height 480.
			assertEquals("&width=360&height=480&quality=100", saved(phone, 0, 1, 2, 6));
			assertEquals("encoding=JPEG", saved(phone, 2, 1, 0, 0));
		} finally {
			System.clearProperty("video.snapshot.encodings");
		}
	}
}
