/*
 * Presents and persists camera capture settings. The constructor opens a record store, seeds eight
 * default records when it is empty, loads them into byte fields and derives requestParams. show()
 * builds a form of popup choices preselected from those fields. Save and Reset copy the selections
 * back into the fields, rebuild requestParams and write records 2 to 8, while Cancel leaves the
 * fields unchanged. Each byte field is a choice index, which getCameraDevice, getPreviewMode and
 * buildRequestParams translate through the public lookup arrays.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsForm extends Form implements CommandListener {

	private Display display;
	private Displayable previous;

	private RecordStore rs;

	private ChoiceGroup orientationChoice;
	private ChoiceGroup sizeChoice;
	private ChoiceGroup cameraChoice;
	private ChoiceGroup qualityChoice;
	private ChoiceGroup scaleChoice;
	private ChoiceGroup filterChoice;
	private ChoiceGroup encodingChoice;

	/**
	 * Seeds the filter record and the Reset selection through defaultFilter, so it must be a valid
	 * index into filterChoiceData (0 or 1), since ChoiceGroup.setSelectedIndex rejects anything
	 * else.
	 */
	public static final byte defaultValue = ImageOps.MODE_ISOLATE;
	private static final String[] orientationChoiceData = {
								"Landscape (*)", 
								"Portrait (?)" };

	/**
	 * Index 0 sends no size; index i from 1 reads photoWidths[i-1] and photoHeights[i-1], so these
	 * entries must stay in step with those arrays.
	 */
	private static final String[] sizeChoiceData = {
								"Default", 
								"640x480 (*)",
								"480x360 (?)",
								"320x240", 
								"800x600 (!)(?)",
								"1024x768 (!!)(?)" };

	/**
	 * Entries line up one to one with cameraDevices, so index 0 maps to a null device.
	 */
	private static final String[] cameraChoiceData = {
								"Primary (*)", 
								"Secondary (?)",
								"Mode 1 [DC0] (?)",
								"Mode 2 [DC1] (?)",
								"Mode 3 [V] (?)", 
								"Mode 4 [I] (?)" };

	/**
	 * Index 0 sends no quality; index i reads qualityValues[i-1], so the last entry, 6, gives 100.
	 */
	private static final String[] qualityChoiceData = {
								"Default (*)", 
								"90% (!)", 
								"75%", 
								"50%",
								"25%", 
								"0%",
								"100% (!!)" };
								
	/**
	 * Indexes previewModes by position, so "50%" at index 0 gives preview mode 1.
	 */
	private static final String[] scaleChoiceData = {
								"50% (*)", 
								"100% (!)", 
								"25%", 
								"12.5%",
								"6%" };
								
	private static final String[] filterChoiceData = {
								"Colour (*)",
								"Greyscale" };
								
	/**
	 * Index 0 picks an encoding from a device property; index i reads encodingParams[i-1].
	 */
	private static final String[] encodingChoiceData = {
								"Auto (*)",
								"JPEG Mode 1 (!)(?)",
								"JPEG Mode 2 (!)(?)",
								"PNG Mode 1 (!)(?)",
								"PNG Mode 2 (!)(?)" };


	public static final int[] qualityValues = { 90, 75, 50, 25, 0, 100 };

	public static final int[] photoWidths = {640, 480, 320, 800, 1024 };

	public static final int[] photoHeights = {480, 360, 240, 600, 768 };

	public static final String[] cameraDevices = {null, 
								"devcam1", 
								"devcam0", 
								"devcam1", 
								"video",
								"image"};

	public static final int[] previewModes = {1, 0, 2, 3, 4 };

	public static final String[] encodingParams = { "jpeg", "JPEG", "png", "PNG" };

	private static final byte defaultFilter = defaultValue;

	public String name;
	/**
	 * Rebuilt whenever the byte fields are loaded or saved; the constructor sets it, so it is
	 * non-null once construction succeeds.
	 */
	public String requestParams = null;

	public byte orientation;	//0:Landscape 1:Portrait
	public byte photoSize;	//0:Default 1:640x480 2:480x360 3:320x240 4:800x600 5:1024x768
	public byte camera;	//0:Primary 1:Secondary, further modes follow
	public byte quality;	//0: default, then 90, 75, 50, 25, 0, 100.
	private byte scale;	// 50 (default) 100, 25, 12.5, 6.
	public byte filter;	//  0 (colour) 1 (grayscale).
	public byte encoding;	// 0: auto (default), picks the first supported encoding.

	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	private static final Command saveCommand = new Command("Save", Command.SCREEN, 0);
	private static final Command resetCommand = new Command("Reset", Command.SCREEN, 1);

	/**
	 * Fails with ChainedException when the store cannot be opened or read, or when access is
	 * refused.
	 */
	public SettingsForm(Display display) throws ChainedException {
		super("Settings");

		this.display = display;

		try {
			rs = RecordStore.openRecordStore("M3DCAM_RS2", true);
			// A new store hands out record IDs 1 to 8 in add order, so these adds must stay in
			// this order to match the IDs read below and written by save. photoSize starts at 1,
			// meaning 640x480.
			if(rs.getNumRecords() == 0) {
				rs.addRecord(" ".getBytes(), 0, " ".getBytes().length);		//1:name
				rs.addRecord(new byte[]{0}, 0, 1);			//2:orientation
				rs.addRecord(new byte[]{1}, 0, 1);			//3:photoSize
				rs.addRecord(new byte[]{0}, 0, 1);			//4:camera
				rs.addRecord(new byte[]{0}, 0, 1);			//5:quality
				rs.addRecord(new byte[]{0}, 0, 1);			//6:scale
				rs.addRecord(new byte[]{defaultFilter}, 0, 1);	//7:filter
				rs.addRecord(new byte[]{0}, 0, 1);			//8:encoding
			}

			name = new String(rs.getRecord(1));		//These need to be stored in same order as intended.
			orientation = rs.getRecord(2)[0];
			photoSize = rs.getRecord(3)[0];
			camera = rs.getRecord(4)[0];
			quality = rs.getRecord(5)[0];
			scale = rs.getRecord(6)[0];
			filter = rs.getRecord(7)[0];
			encoding = rs.getRecord(8)[0];
			
			buildRequestParams();
			
		} catch (RecordStoreException ex) {
			throw new ChainedException("Could not access record store.", ex);
		} catch (SecurityException ex) {
			throw new ChainedException("Access denied!", ex);
		}
		
		addCommand(cancelCommand);
		addCommand(saveCommand);
		addCommand(resetCommand);
		setCommandListener(this);
	}

	/**
	 * Appends a fresh set of items on each call, so the form must be empty beforehand;
	 * commandAction clears it with deleteAll whenever it leaves. The stored bytes pick the initial
	 * entries, and a byte outside a group's range makes setSelectedIndex throw.
	 */
	public final void show(Displayable curr) {
		previous = curr;

		StringItem notice = new StringItem(null, "KEY:\n (*) = RECOMMENDED.\n (!) = MAY " +
						"result in MEMORY PROBLEMS!\n (?) = MAY NOT be SUPPORTED.");
		notice.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		notice.setLayout(Item.LAYOUT_NEWLINE_AFTER);

		orientationChoice = new ChoiceGroup("Orientation:", 
							Choice.POPUP,
							orientationChoiceData, 
							null);

		sizeChoice =  new ChoiceGroup("Photo size:", 
							Choice.POPUP,
							sizeChoiceData, 
							null);

		cameraChoice =  new ChoiceGroup("Camera:", 
							Choice.POPUP,
							cameraChoiceData, 
							null);

		qualityChoice =  new ChoiceGroup("Quality:", 
							Choice.POPUP,
							qualityChoiceData, 
							null);

		scaleChoice =  new ChoiceGroup("Preview size:", 
							Choice.POPUP,
							scaleChoiceData, 
							null);

		filterChoice =  new ChoiceGroup("Filter:", 
							Choice.POPUP,
							filterChoiceData, 
							null);

		encodingChoice =  new ChoiceGroup("Encoding:", 
							Choice.POPUP,
							encodingChoiceData, 
							null);

		orientationChoice.setSelectedIndex(orientation, true);
		sizeChoice.setSelectedIndex(photoSize, true);
		cameraChoice.setSelectedIndex(camera, true);
		qualityChoice.setSelectedIndex(quality, true);
		scaleChoice.setSelectedIndex(scale, true);
		filterChoice.setSelectedIndex(filter, true);
		encodingChoice.setSelectedIndex(encoding, true);

		append(notice);

		// Display order differs from record order; save reads each group by reference, so this
		// order can change freely.
		addChoiceGroup(orientationChoice);
		addChoiceGroup(sizeChoice);
		addChoiceGroup(cameraChoice);
		addChoiceGroup(encodingChoice);
		addChoiceGroup(qualityChoice);
		addChoiceGroup(scaleChoice);
		addChoiceGroup(filterChoice);

		display.setCurrent(this);
	}

	/**
	 * Puts a StereoController spacer before each group and forces a line break after it.
	 */
	private void addChoiceGroup(ChoiceGroup g) {
		StereoController.addSpacer(this);
		g.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(g);
	}

	/**
	 * Copies the indices into the fields and rebuilds requestParams before writing, so the
	 * in-memory settings change even if a record write then fails. Record 1, the name, is written
	 * only by setName.
	 */
	private void save() throws ChainedException {
		try {
			orientation = (byte)(orientationChoice.getSelectedIndex());
			photoSize = (byte)(sizeChoice.getSelectedIndex());
			camera = (byte)(cameraChoice.getSelectedIndex());
			quality = (byte)(qualityChoice.getSelectedIndex());
			scale = (byte)(scaleChoice.getSelectedIndex());
			filter = (byte)(filterChoice.getSelectedIndex());
			encoding = (byte)(encodingChoice.getSelectedIndex());
			
			buildRequestParams();

			rs.setRecord(2, new byte[]{orientation}, 0, 1);	//These need to be saved in same order as intended.
			rs.setRecord(3, new byte[]{photoSize}, 0, 1);
			rs.setRecord(4, new byte[]{camera}, 0, 1);
			rs.setRecord(5, new byte[]{quality}, 0, 1);
			rs.setRecord(6, new byte[]{scale}, 0, 1);
			rs.setRecord(7, new byte[]{filter}, 0, 1);
			rs.setRecord(8, new byte[]{encoding}, 0, 1);

		} catch (RecordStoreException ex) {
			throw new ChainedException("Could not save settings.", ex);
		} catch (SecurityException ex) {
			throw new ChainedException("Access denied!", ex);
		}

	}

	/**
	 * Selects the same defaults the constructor seeds, then saves them at once. This needs the
	 * groups that show created.
	 */
	private void reset() throws ChainedException {
		orientationChoice.setSelectedIndex(0, true);
		sizeChoice.setSelectedIndex(1, true);
		cameraChoice.setSelectedIndex(0, true);
		qualityChoice.setSelectedIndex(0, true);
		scaleChoice.setSelectedIndex(0, true);
		filterChoice.setSelectedIndex(defaultFilter, true);
		encodingChoice.setSelectedIndex(0, true);

		save();
	}

	/**
	 * Errors while closing are ignored.
	 */
	public final void close() {
		if(rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex) { }
		}
	}

	/**
	 * Each successful path and Cancel call deleteAll so the next show starts empty. On failure the
	 * items stay, and the error alert returns to this form for another try. Cancel discards the
	 * selections, since only save copies them into the fields.
	 */
	public final void commandAction(Command c, Displayable d) {

		if(c == cancelCommand) {
			deleteAll();
			this.display.setCurrent(previous);

		} else if(c == saveCommand) {
			try {
				save();
				Alert alert = new Alert("Saved!", "Settings saved.", null, AlertType.CONFIRMATION);
				this.display.setCurrent(alert, previous);
				deleteAll();

			} catch (ChainedException ex) {
				Alert alert = new Alert("Error!", "Could not save: " + ex.getMessage(), null, AlertType.ERROR);
				this.display.setCurrent(alert, this);
			}

		} else if(c == resetCommand) {
			try {
				reset();
				Alert alert = new Alert("Reset!", "Settings reset and saved.", null, AlertType.CONFIRMATION);
				this.display.setCurrent(alert, previous);
				deleteAll();

			} catch (ChainedException ex) {
				Alert alert = new Alert("Error!", "Could not reset: " + ex.getMessage(), null, AlertType.ERROR);
				this.display.setCurrent(alert, this);
			}
		}
		
	}
	
	/**
	 * With encoding 3, photoSize 2, portrait orientation 1 and quality 2, this yields
	 * "encoding=png&width=360&height=480&quality=75".
	 */
	private void buildRequestParams() {
		StringBuffer b = new StringBuffer();
		// If the property is absent or no entry of EncodingStrings.ENCODING_PARAMETERS appears in
		// it, no encoding part is added. A match is appended without an "encoding=" prefix.
		if(encoding == 0) {
			String encodings;
			int count, k;
			count = EncodingStrings.ENCODING_PARAMETERS.length;
			encodings = System.getProperty("video.snapshot.encodings");
			// use the first known encoding the device reports as supported
			if(encodings != null) {
				for(k = 0; k < count; k++) {
					if(encodings.indexOf(EncodingStrings.ENCODING_PARAMETERS[k]) != -1) {
						b.append(EncodingStrings.ENCODING_PARAMETERS[k]);
						break;
					}
				}
			}
		} else {
			b.append("encoding=" + encodingParams[encoding - 1]);
		}
		
		// Portrait swaps the pair, so 640x480 becomes width 480 and height 640.
		if(photoSize != 0) {
			if(orientation == 0) {
				b.append("&width=" + photoWidths[photoSize - 1]);
				b.append("&height=" + photoHeights[photoSize - 1]);
			} else {
				b.append("&width=" + photoHeights[photoSize - 1]);
				b.append("&height=" + photoWidths[photoSize - 1]);
			}
		}
		if(quality != 0) b.append("&quality=" + qualityValues[quality - 1]);
		requestParams = b.toString();
	}
	

	/**
	 * Primary, index 0, yields null; the other entries give a device string.
	 */
	public final String getCameraDevice() {
		return cameraDevices[camera];
	}
	
	public final int getPreviewMode() {
		return previewModes[scale];
	}

	/**
	 * A null or empty name is stored as a single space, the same value seeded into record 1. Write
	 * failures are swallowed, which leaves the new name only in memory.
	 */
	public final void setName(String n) {
		if(n == null || n.length() == 0) name = " ";
		else name = n;
		try {
			rs.setRecord(1, name.getBytes(), 0, name.getBytes().length);
		} catch(Exception e) { }
	}
	
	/**
	 * Compact summary of the name, the request string and the raw index bytes.
	 */
	public final String toString() {
		StringBuffer b = new StringBuffer();
		b.append("NN:");
		b.append(name);
		b.append(" PR:");
		b.append(requestParams);
		b.append(" OR:");
		b.append(orientation);
		b.append(" SZ:");
		b.append(photoSize);
		b.append(" CM:");
		b.append(camera);
		b.append(" QU:");
		b.append(quality);
		b.append(" PS:");
		b.append(scale);
		b.append(" FL:");
		b.append(filter);
		b.append(" EN:");
		b.append(encoding);
		return b.toString();
	}

}
