/*
 * Runs the whole upload: a pair is taken and shifted, the upload form is filled in and submitted
 * to PhotoService on a local port, and the test checks what the service saved and what the phone
 * showed. The app's HTTP goes through the http.proxyHost and http.proxyPort properties, which
 * proxy() points at a free local port, so the service can be started late to make a first try
 * fail. stop() ends the server and clears every property a test set, since they are JVM-wide.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.TextField;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.PhotoService;

/**
 * The upload through UploadForm and HttpWorker, against the photo service stand-in.
 */
public class UploadTest {

	private final File uploads = new File("target/uploads-test");
	private HttpServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("camera.dir");
		System.clearProperty("video.snapshot.encodings");
	}

	/** Sends the app's HTTP to this port on this machine; nothing listens there yet. */
	private int proxy() throws Exception {
		// The ServerSocket on port 0 only asks the system for a free port; it is closed when the
		// try block ends, before the service binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
			return socket.getLocalPort();
		}
	}

	private void startService(int port) throws Exception {
		// Old uploads are deleted so the new pair is saved in folder 1, as the checks expect.
		Phone.deleteTree(uploads);
		server = PhotoService.start(port, uploads);
	}

	/** A pair moved one step right, and the upload form. */
	private static StereoController upload(Phone phone) {
		CameraTest.takePair(phone, false);
		StereoController controller = (StereoController) Phone.field(phone.midlet, "controller");
		// Key -4 moves the layers one step, and the wait confirms it through offsetX before Upload
		// is pressed.
		phone.key(-4);
		phone.waitFor("the shift", () -> Phone.field(controller, "offsetX").equals(1));
		phone.press("Upload");
		phone.waitForTitle("3D photo upload");
		return controller;
	}

	@Test
	public void uploadSavesThePhotosAndFields() throws Exception {
		startService(proxy());
		CameraTest.photos("upload", new int[] { 0x800000, 0x008080 }, new int[] { 640, 640 });
		Phone phone = Phone.start();
		// Not ASCII, on a JVM whose default encoding is ISO-8859-1 (see the pom).
		System.setProperty("microedition.platform", "Téléphone");
		StereoController controller = upload(phone);
		UploadForm form = (UploadForm) phone.current();
		((TextField) AppTest.item(form, "Nickname:")).setString(" Ann Lee ");
		((TextField) AppTest.item(form, "Description:")).setString("red & cyan");
		phone.press("Submit");
		String text = phone.dismissAlert("Success!", "ID: 1, Edit TOKEN: ").getString();
		// The token must be exactly six digits, and after the alert the alignment canvas is
		// current again.
		assertTrue(text, text.matches(".*TOKEN: \\d{6}"));
		assertTrue(phone.current() instanceof AlignCanvas);

		File saved = new File(uploads, "1");
		// The saved files must equal the captured photo bytes exactly, so the photos reach the
		// service unchanged.
		assertArrayEquals((byte[]) Phone.field(controller, "leftPhoto"), Files.readAllBytes(new File(saved, "left.png").toPath()));
		assertArrayEquals((byte[]) Phone.field(controller, "rightPhoto"), Files.readAllBytes(new File(saved, "right.png").toPath()));
		JSONObject fields = new JSONObject(new String(Files.readAllBytes(new File(saved, "fields.json").toPath()), "UTF-8"));
		// One step at preview scale 0.5 is two pixels of the photo.
		assertEquals(2, fields.getInt("xShift"));
		assertEquals(0, fields.getInt("yShift"));
		// Nickname and description arrive URL-encoded, with the nickname's outer spaces trimmed;
		// the trimmed name is also kept in the controller's settings.
		assertEquals("Ann%20Lee", fields.getString("nickname"));
		assertEquals("red%20%26%20cyan", fields.getString("description"));
		assertEquals("encoding=png&width=640&height=480", fields.getString("params"));
		assertEquals("Téléphone", fields.getString("platform"));
		assertEquals("Ann Lee", ((SettingsForm) Phone.field(controller, "cameraSetup")).name);
	}

	@Test
	public void aFailedUploadOffersBackAndRetry() throws Exception {
		// No service listens on the port yet, so the first Submit fails to connect; Retry after
		// startService on the same port succeeds.
		int port = proxy();
		CameraTest.photos("upload", new int[] { 0x800000, 0x008080 }, new int[] { 640, 640 });
		Phone phone = Phone.start();
		upload(phone);
		phone.press("Back");
		phone.waitFor("the preview", () -> phone.current() instanceof AlignCanvas);
		phone.press("Upload");
		phone.waitForTitle("3D photo upload");
		phone.press("Submit");
		phone.dismissAlert("Error", "Could not access network: ");
		// The error screen offers Exit, Back and Retry, in that order.
		assertEquals("Exit,Back,Retry", Phone.labels(phone.current()));

		startService(port);
		phone.press("Retry");
		phone.dismissAlert("Success!", "ID: 1,");
		// An empty nickname is kept as a single space.
		SettingsForm settings = (SettingsForm) Phone.field(Phone.field(phone.midlet, "controller"), "cameraSetup");
		assertEquals(" ", settings.name);
	}

	@Test
	public void base64AndUrlEncoding() throws Exception {
		assertEquals("", Base64.encode(new byte[0]));
		// Base64 output is padded to a multiple of four characters: one byte gives two '=' and two
		// bytes give one; 0xFF 0xFE 0xFD encodes to '/' characters.
		assertEquals("Zg==", Base64.encode("f".getBytes()));
		assertEquals("Zm8=", Base64.encode("fo".getBytes()));
		assertEquals("Zm9v", Base64.encode("foo".getBytes()));
		assertEquals("//79", Base64.encode(new byte[] { -1, -2, -3 }));

		// urlEncode is private, so it is called by reflection. Letters and digits pass through,
		// other characters become % and two lowercase hex digits (é as the single byte e9), and
		// null gives null.
		Method urlEncode = UploadForm.class.getDeclaredMethod("urlEncode", String.class);
		urlEncode.setAccessible(true);
		assertEquals("Az09%20%26%0a%e9", urlEncode.invoke(null, "Az09 &\n\u00e9"));
		assertEquals("", urlEncode.invoke(null, ""));
		assertNull(urlEncode.invoke(null, (Object) null));
	}
}
