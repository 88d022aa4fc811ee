/*
 * Collects a nickname and a description for a photo pair, then packs the nickname and description
 * (URL-encoded), the alignment shift, the current settings, the app version, the platform and both
 * photos as Base64 text into a JsonObject. That object is queued as a Request on an HttpWorker.
 * show() fills the form with input fields and Submit/Back. Submit or Retry replaces the form
 * contents with a gauge and a status line and builds the upload. onResult then either offers
 * Back/Retry again or shows the returned ID and token and drops the photos.
 */
package unnamed;

import com.cymeria.j2me.m3dcam.m3DcamMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class UploadForm extends Form implements CommandListener {
	private m3DcamMidlet midlet;
	/**
	 * Screen shown after Back and after the success alert.
	 */
	private Displayable returnScreen;
	private SettingsForm settings;
	
	private TextField nicknameField;
	private TextField descriptionField;
	
	private StringItem statusItem;
	private Gauge progressGauge;
	
	/**
	 * Created once and reused for every submission. cancelUpload stops it.
	 */
	private HttpWorker uploader;
	// Rendered image data.
	private byte[] leftPhoto;
	private byte[] rightPhoto;
	// Alignment.
	private int shiftX;
	private int shiftY;
	// Metadata.
	private String nickname;
	private String description;
	
	// Commands.
	private Command submitCommand = new Command("Submit", Command.SCREEN, 0);
	private Command retryCommand = new Command("Retry", Command.SCREEN, 0);
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);

	/**
	 * The nickname is pre-filled from settings.name, so settings must not be null. The fields hold
	 * at most 20 and 80 characters. The form items are appended only in show().
	 */
	public UploadForm(m3DcamMidlet midlet, Displayable returnScreen, SettingsForm settings) {
		super("3D photo upload");
		this.midlet = midlet;
		this.returnScreen = returnScreen;
		this.settings = settings;
		uploader = new HttpWorker();
		
		nicknameField = new TextField("Nickname:", settings.name, 20, TextField.ANY);
		descriptionField = new TextField("Description:", null, 80, TextField.ANY);
		progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		statusItem = new StringItem("Status:", null);
		
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public final void cancelUpload() {
		if(uploader != null)
			uploader.stop();
	}

	/**
	 * Clears previous items and commands before rebuilding, so repeated calls do not stack
	 * duplicates. The text fields are the same objects, so they keep earlier input.
	 */
	public final void show(byte[] leftPhoto, byte[] rightPhoto, int shiftX, int shiftY) {
		this.leftPhoto = leftPhoto;
		this.rightPhoto = rightPhoto;
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		resetForm();
		append("Please enter your nickname and a short description for the 3D photo.");
		append(nicknameField);
		append(descriptionField);
		addCommand(backCommand);
		addCommand(submitCommand);
		midlet.getDisplay().setCurrent(this);
	}
	
	/**
	 * Exit stays on the form because it is added once in the constructor.
	 */
	private void resetForm() {
		deleteAll();
		removeCommand(submitCommand);
		removeCommand(retryCommand);
		removeCommand(backCommand);
	}
	
	/**
	 * Encoding runs on the calling thread, and only the prepared request is handed to the worker.
	 * A null requestParams is sent as a single space.
	 */
	private void submitUpload() {
		try {
			JsonObject postParams = new JsonObject();
            postParams.put("nickname", urlEncode(nickname));
			postParams.put("description", urlEncode(description));
			postParams.put("xShift", shiftX);
			postParams.put("yShift", shiftY);

			// Request parameters.
			if(settings.requestParams == null) {
				postParams.put("params", " ");
			} else {
				postParams.put("params", settings.requestParams);
			}

			// Settings parameters.
            postParams.put("orientation", settings.orientation);
			postParams.put("photoSize", settings.photoSize);
			postParams.put("cameraMode", settings.camera);
			postParams.put("quality", settings.quality);
			postParams.put("prevScale", settings.getPreviewMode());
			postParams.put("filter", settings.filter);
			postParams.put("encoding", settings.encoding);

			// Determine system variables.
			postParams.put("appVersion", midlet.getAppProperty("MIDlet-Version"));
			// The platform property may be absent, so a placeholder is sent in that case.
			String phmod = System.getProperty("microedition.platform");
			if(phmod == null) { phmod = "Unknown"; }
			postParams.put("platform", phmod);
		    
            // Convert binary files into Base64 for transport to server.
            // Base64 uses 64 (2^6) characters of A-Z,a-z,0-9,+/ and = and encodes 3 octets in 4.
			statusItem.setText("Encoding LEFT image.");
			String leftPhotoString = Base64.encode(leftPhoto);
			statusItem.setText("Encoding RIGHT image.");
			String rightPhotoString = Base64.encode(rightPhoto);
			postParams.put("photoLeft", leftPhotoString);
			postParams.put("photoRight", rightPhotoString);

			Request httpTask = new Request("http://www.photoupload.example/client/api/uploadv2.php", postParams, 1, this);
			// The label shows encoded sizes, which are about 4/3 of the raw sizes. For example,
			// two 30000-byte photos become 40000 characters each.
			progressGauge.setLabel("Uploading " + (Utils.toKilobytes(leftPhotoString.length()) + Utils.toKilobytes(rightPhotoString.length())) + "kB");
			statusItem.setText("Upload may take a long time (depending on your connection).");
			uploader.enqueue(httpTask);
		} catch(Exception e) {
			Alert alert = new Alert("Error", "Error: " + e, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			midlet.getDisplay().setCurrent(alert);
			addCommand(backCommand);
			addCommand(retryCommand);
		} catch(Throwable t) {
			Alert alert = new Alert("Out of memory?", "Change options and/or ensure you have latest firmware. " + Utils.getMemoryStatus(),
					null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			midlet.getDisplay().setCurrent(alert);
			addCommand(backCommand);
			addCommand(retryCommand);
		}
	}
    
    /**
     * Keeps ASCII letters and digits and writes every other character as % plus the hex of its
     * char code. A 0 is padded only for codes up to 0x0f, so space becomes %20, newline %0a
     * (lowercase) and a code above 0xff gives more than two digits. Null returns null, and an
     * empty string returns "".
     */
    private static String urlEncode(String s) {
		if(s != null) {
			StringBuffer buffer = new StringBuffer();
			int index = 0;
			char c;
			try {
				// Runs until charAt throws at the end of the string
				while(true) {
					c = s.charAt(index++);
					if((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
						buffer.append(c);
					} else {
						buffer.append("%");
						if(c <= 0x0f) buffer.append("0");
						buffer.append(Integer.toHexString(c));
					}
				}
			} catch(Exception e) {
			}
			return buffer.toString();
		}
		return null;
	}
	
	/**
	 * Submit and Retry share one path: clear the form, start the gauge, re-read both fields, store
	 * the nickname in settings and rebuild the upload.
	 */
	public final void commandAction(Command command, Displayable form) {
		if(command == submitCommand || command == retryCommand) {
			removeCommand(retryCommand);
			removeCommand(submitCommand);
			removeCommand(backCommand);
			deleteAll();
			progressGauge.setLabel("Preparing upload");
			// On an indefinite gauge the value selects a state. CONTINUOUS_RUNNING animates it,
			// and CONTINUOUS_IDLE stops it.
			progressGauge.setValue(Gauge.CONTINUOUS_RUNNING);
			append(progressGauge);
			append(statusItem);
			nickname = nicknameField.getString().trim();
			description = descriptionField.getString().trim();
			settings.setName(nickname);
			submitUpload();
		} else if(command == backCommand) {
			// Back drops the photos. show() must supply them again before another submit.
			clearPhotos();
			midlet.getDisplay().setCurrent(returnScreen);
		} else if(command == exitCommand) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
	
	private void clearPhotos() {
		leftPhoto = null;
		rightPhoto = null;
		System.gc();
	}

	/**
	 * Negative codes are failures reported before any HTTP status: -1 network with message, -2
	 * permission, -3 communication and -4 memory. Any other code outside 200-299, such as 404,
	 * gives the generic message.
	 */
	public final void onResult(int responseCode, String responseMessage, JsonObject response) {
		String errorMsg = null;
		
		if(responseCode == -1) {
			errorMsg = "Could not access network: " + responseMessage;
		} else if(responseCode == -2) {
			errorMsg = "Network permission denied!";
		} else if(responseCode == -3) {
			errorMsg = "Problem communicating with server.";
		} else if(responseCode == -4) {
			errorMsg = "Out of memory! File size(s) too big? " + Utils.getMemoryStatus();
		} else if(responseCode < 200 || responseCode >= 300) {
			errorMsg = "Could not access URL.";
		}
		
		if(errorMsg != null) {
			Alert alert = new Alert("Error", errorMsg, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			midlet.getDisplay().setCurrent(alert);
			addCommand(backCommand);
			addCommand(retryCommand);
			// Stops the animation so the gauge no longer looks busy while Retry is offered.
			progressGauge.setValue(Gauge.CONTINUOUS_IDLE);
			progressGauge.setLabel("Network problem. Please retry.");
		} else {
			// Set Gauge to finished state.
			progressGauge.setLabel("Done!");
			progressGauge.setValue(Gauge.CONTINUOUS_IDLE);

			// Show dialog on successful upload completion.
			Alert alert = new Alert("Success!", "Visit photoupload.example to view your 3D photo(s). ID: " + response.get("id") +
				", Edit TOKEN: " + response.get("token"), null, AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);
			// The success alert stays until dismissed, then the return screen is shown.
			midlet.getDisplay().setCurrent(alert, returnScreen);
			
			clearPhotos();
			System.gc();
		}
	}
}
