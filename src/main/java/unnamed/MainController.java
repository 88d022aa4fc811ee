/*
 * Builds every screen of the app (start form, help form, settings, capture screen, preview canvas,
 * upload form) and handles their commands. Making a 3D photo is a two-step sequence kept in
 * leftCaptured: the first capture stores the left-eye photo bytes, and the second stores the
 * right-eye bytes, closes the camera, scales both by scaleShift, filters each into its colour
 * channel and combines them into the preview buffer. Capture work runs on its own thread and
 * shares the photo, pixel, size and capturing fields with the UI thread. Arrow keys on the preview
 * change shiftX/shiftY and recombine the layers. Upload receives the raw photos and the shift
 * scaled back to full resolution.
 */
package unnamed;

import com.cymeria.j2me.m3dcam.m3DcamMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class MainController implements CommandListener
{
	private m3DcamMidlet midlet;
	private Form mainForm;
	private Form helpForm;
	private SettingsForm settings;
	private PreviewCanvas previewCanvas;
	private UploadForm uploadForm;
	private Alert alignmentAlert;
	
	private CameraController camera;
	private CaptureScreen captureScreen;
	
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Image helpImage;
	
	/**
	 * Screen that the Back command returns to. It starts as the main form and becomes the preview
	 * canvas once a photo pair has been processed.
	 */
	private Displayable backTarget;
	
	/**
	 * Encoded photo bytes as returned by the camera. They are kept at full size and passed
	 * unchanged to the upload form.
	 */
	private byte[] leftPhoto;
	private byte[] rightPhoto;
	/**
	 * Pixel buffers are allocated lazily by the getters at the size current when first used.
	 * capture() nulls them at the start of each pair, so they are reallocated for a possibly
	 * different scaleShift.
	 */
	private int[] leftPixels;
	private int[] rightPixels;
	private int[] combinedPixels;
	
	/**
	 * width/height hold the full size of the left photo, and imageWidth/imageHeight its size after
	 * scaling.
	 */
	private int width = 0;
	private int height = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Layer offset in preview pixels. The upload command multiplies it by 2^scaleShift, so shiftX
	 * 3 at scaleShift 2 is sent as 12.
	 */
	private int shiftX;
	private int shiftY;
	
	/** Key-repeat accumulators that speed up the alignment shift. */
	private int keyAccumX;
	/**
	 * Added to an accumulator on each repeated arrow event. The shift then grows by accumulator/4
	 * on top of the basic one-pixel step.
	 */
	private int keyAccumY;
	private int moveStep;
	
	// Preview scale, as a bit shift
	private int scaleShift;
	
	private Command newPhotoCommand = new Command("New photo", Command.SCREEN, 1);
	private Command helpCommand = new Command("Help", Command.HELP, 3);
	private Command settingsCommand = new Command("Settings", Command.SCREEN, 4);
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command captureCommand = new Command("Capture", Command.SCREEN, 1);
	private Command uploadCommand = new Command("Upload", Command.SCREEN, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);
	
	/**
	 * False means the next capture is the left eye, and true means the right eye.
	 */
	private boolean leftCaptured;
	/**
	 * Set on the UI thread in capture() and cleared by the worker thread when it finishes or
	 * fails.
	 */
	private boolean capturing = false;

	/**
	 * The main form is shown at once with "Loading..." while the remaining screens are built. Its
	 * title, text and commands are only set at the end of the constructor.
	 */
	public MainController(m3DcamMidlet midlet)
	{
		this.midlet = midlet;
		leftCaptured = false;
		keyAccumX = 0;
		keyAccumY = 0;
		moveStep = 2;

		mainForm = new Form("m3Dcam");
		try
		{
			// If the image cannot be loaded, helpImage stays null. The ImageItems below accept a
			// null image and show only their layout.
			helpImage = Image.createImage("/help3.png");
		}
		catch (IOException e)
		{
		}
		ImageItem imageItem = new ImageItem(null, helpImage, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, "glasses");
		StringItem itemVersion = new StringItem(null, "Loading...");
		itemVersion.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		addSpacer(mainForm, 10);
		mainForm.append(imageItem);
		addSpacer(mainForm, 10);
		mainForm.append(itemVersion);
		midlet.getDisplay().setCurrent(mainForm);
		backTarget = mainForm;
		
		// Help form.
		try
		{
			// The whole help form is built in one try. If a help image fails to load, the
			// remaining steps, the Back command and the listener are not added.
			helpForm = new Form("Help");
			helpForm.append("Here's a step-by-step guide to creating the perfect 3D photo.");
			addDefaultSpacer(helpForm);
			
			ImageItem in12 = new ImageItem(null, Image.createImage("/help1.png"), Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, "step 1 and 2");
			helpForm.append(in12);
			addDefaultSpacer(helpForm);
			
			StringItem helpSteps1 = new StringItem("Step 1:", "Take the LEFT EYE photo. You need to ensure the subject of the photo remains VERY STILL between BOTH shots.");
			helpForm.append(helpSteps1);
			addDefaultSpacer(helpForm);
			
			StringItem helpSteps2 = new StringItem("Step 2:", "Move the phone camera about 5 cm right (sideways with NO rotation) then take the RIGHT EYE photo.\nFor distant scenes (e.g. landscape) you may need to move MORE and for scenes close-up (e.g. objects within 5 metres) you may need to move LESS.\nExperiment for best results!");
			helpForm.append(helpSteps2);
			addDefaultSpacer(helpForm);
			
			StringItem helpSteps1b = new StringItem("Tip:", "Try closing your right, then left eye separately and imagine each as the camera viewfinder.");
			helpForm.append(helpSteps1b);
			addDefaultSpacer(helpForm);
			
			StringItem helpSteps3 = new StringItem("Step 3:", "Align the two photos using the ARROW KEYS. Try to align/overlay the RED and CYAN parts perfectly for an object in your scene (experiment with different objects for best 3D).");
			helpForm.append(helpSteps3);
			addDefaultSpacer(helpForm);
			
			ImageItem in3 = new ImageItem(null, Image.createImage("/help2.png"), Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, "step 3");
			helpForm.append(in3);
			addDefaultSpacer(helpForm);
			
			StringItem helpSteps1c = new StringItem("Tip:", "Wear your 3D glasses whilst aligning the two layers to get an idea of what works best.");
			helpForm.append(helpSteps1c);
			addDefaultSpacer(helpForm);
			
			ImageItem in4 = new ImageItem(null, helpImage, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, "step 4");
			helpForm.append(in4);
			addDefaultSpacer(helpForm);
			
			StringItem helpSteps4 = new StringItem("Step 4:", "To save and share your 3D photo, upload it to www.photoupload.example.\nWhen the upload has finished you'll be given a 6-DIGIT TOKEN which you can use to tweak the alignment of your photo with the online m3Dcam Editor.");
			helpForm.append(helpSteps4);			
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
		}
		catch (IOException e)
		{
		}
		
		// Settings form.
		try {
			// A failing SettingsForm leaves settings null. An error alert is shown and
			// construction continues.
			settings = new SettingsForm(midlet.getDisplay());
		} catch(CameraException e) {
			// Report the problem and carry on
			Alert alert = new Alert("Problem", e.getMessage(), null, AlertType.ERROR);
			midlet.getDisplay().setCurrent(alert);
		}
		
		// Image preview and alignment.
		previewCanvas = new PreviewCanvas(this);
		previewCanvas.addCommand(newPhotoCommand);
		previewCanvas.addCommand(uploadCommand);
		previewCanvas.addCommand(helpCommand);
		previewCanvas.addCommand(settingsCommand);
		previewCanvas.addCommand(exitCommand);
		previewCanvas.setCommandListener(this);

		// Image upload dialog.
		uploadForm = new UploadForm(midlet, previewCanvas, settings);
		
		// Alignment hint dialog.
		alignmentAlert = new Alert("Alignment", "Use KEYPAD to move layers until they align perfectly for object(s) in focus. Put RED-CYAN glasses on and enjoy 3D!", null, AlertType.INFO);
		// FOREVER keeps the hint up until the user dismisses it.
		alignmentAlert.setTimeout(Alert.FOREVER);
		
		// Capture screen.
		captureScreen = new CaptureScreen(this);
		captureScreen.addCommand(captureCommand);
		captureScreen.setCommandListener(this);
		
		// Camera.
		try {
			camera = new CameraController(captureScreen);
			// The camera and the capture screen hold references to each other.
			captureScreen.camera = camera;
		} catch(CameraException e) {
			Alert alert = new Alert("Problem", "Could not access camera.", null, AlertType.ERROR);
			midlet.getDisplay().setCurrent(alert);
		}
		
		// MIDlet-Version comes from the application descriptor or manifest.
		mainForm.setTitle("m3Dcam v" + midlet.getAppProperty("MIDlet-Version"));
		itemVersion.setText("Create 3D photos with your mobile phone!");
		mainForm.addCommand(newPhotoCommand);
		mainForm.addCommand(settingsCommand);
		mainForm.addCommand(helpCommand);
		mainForm.addCommand(exitCommand);
		mainForm.setCommandListener(this);
	}
	
	/**
	 * Appends a 5-pixel vertical gap between help items.
	 */
	public static void addDefaultSpacer(Form form) {
		addSpacer(form, 5);
	}
	
	private static void addSpacer(Form form, int height) {
		// A 1000-pixel minimum width makes the spacer fill its row, so only the height adds the
		// gap.
		form.append(new Spacer(1000, height));
	}
	
	/**
	 * Each component is null-checked because its constructor may have failed and left the field
	 * unset.
	 */
	public final void release()
	{
		clearPhotos();
		if(uploadForm != null) uploadForm.cancelUpload();
		if(settings != null) settings.close();
		if(camera != null) camera.close();
	}
	
	/**
	 * All three buffers hold (width * height) >> scaleShift ints. For example, 640x480 at
	 * scaleShift 1 gives 153600. width and height must already be set from the left photo before
	 * the first call.
	 */
	private int[] getCombinedPixels()
	{
		if (combinedPixels == null)
		{
			combinedPixels = new int[(width * height) >> scaleShift];
		}
		return combinedPixels;
	}
	
	private int[] getLeftPixels()
	{
		if (leftPixels == null)
		{
			leftPixels = new int[(width * height) >> scaleShift];
		}
		return leftPixels;
	}
	
	private int[] getRightPixels()
	{
		if (rightPixels == null)
		{
			rightPixels = new int[(width * height) >> scaleShift];
		}
		return rightPixels;
	}
	
	/**
	 * Drops only the encoded photos. The pixel buffers are kept so the preview can still be
	 * painted.
	 */
	private void clearPhotos()
	{
		leftPhoto = null;
		rightPhoto = null;
	}
	
	/**
	 * eye 0 captures the left photo and eye 1 captures the right and builds the preview. The work
	 * runs on a new thread so capture and image processing do not block command handling.
	 */
	private void startCapture(final int eye)
	{
		Runnable task = new Runnable()
		{
			public final void run()
			{
				try
				{
					captureScreen.setTitle("Capturing");
					if(eye == 0)
					{
						leftPhoto = camera.capture(settings.requestParams);
						// capture() removed this command, so it is re-added to allow the right-eye
						// shot.
						captureScreen.addCommand(captureCommand);
						captureScreen.setTitle("2. RIGHT EYE");
					}
					else if (eye == 1)
					{
						rightPhoto = camera.capture(settings.requestParams);
						// The camera is stopped and closed before both photos are decoded and
						// scaled. The New photo command reopens it.
						camera.stop();
						camera.close();
						captureScreen.setTitle("Please wait...");
						captureScreen.setStatus("[1/4] Scaling LEFT");
						
						Image pl = Image.createImage(leftPhoto, 0, leftPhoto.length);
						// The left photo fixes every size used below. The right photo is read with
						// the same imageWidth/imageHeight, and getRGB throws if its scaled image
						// is smaller; that exception lands in the catch below.
						width = pl.getWidth();
						height = pl.getHeight();
						pl = Constants.scaleImage(pl, scaleShift);
						imageWidth = pl.getWidth();
						imageHeight = pl.getHeight();
						int[] pixelsLeft = getLeftPixels();
						// Scanlength imageWidth packs the rows one after another, matching the
						// buffer layout that combineLayers reads.
						pl.getRGB(pixelsLeft, 0, imageWidth, 0, 0, imageWidth, imageHeight);
						
						captureScreen.setStatus("[2/4] Filter LEFT");
						Constants.applyFilter(pixelsLeft, imageWidth, imageHeight, Constants.LEFT_CHANNEL, settings.filter);
						// Asks for a collection between the two photos, before the right one is
						// decoded.
						System.gc();
						
						captureScreen.setStatus("[3/4] Scaling RIGHT");
						Image pr = Image.createImage(rightPhoto, 0, rightPhoto.length);
						pr = Constants.scaleImage(pr, scaleShift);
						int[] pixelsRight = getRightPixels();
						pr.getRGB(pixelsRight, 0, imageWidth, 0, 0, imageWidth, imageHeight);
						
						captureScreen.setStatus("[4/4] Filter RIGHT");
						Constants.applyFilter(pixelsRight, imageWidth, imageHeight, Constants.RIGHT_CHANNEL, settings.filter);
						
						// Each new pair starts unshifted before its first combine.
						shiftX = 0;
						shiftY = 0;
						updatePreview();
						
						// The hint alert appears first, and the preview becomes current when the
						// alert is dismissed.
						midlet.getDisplay().setCurrent(alignmentAlert, previewCanvas);
						backTarget = previewCanvas;
					}
					capturing = false;
				} catch (Exception e) {
					Alert alert = new Alert("Error", "An error occured. Please try changing your settings (consult forum for details). Error = " + e.getClass() + ", " + e.getMessage() + ", " + Utils.getMemoryStatus(),
						null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					capturing = false;
					midlet.getDisplay().setCurrent(alert);
				} catch(Throwable t) {
					Alert alert = new Alert("Out of memory?", "Change settings and/or ensure you have latest firmware. " + Utils.getMemoryStatus(),
						null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					alert.addCommand(exitCommand);
					alert.setCommandListener(MainController.this);
					capturing = false;
					midlet.getDisplay().setCurrent(alert);
				}
			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}
	/**
	 * Commands are matched by identity against the fields above, so each screen's commands share
	 * this one handler.
	 */
	public final void commandAction(Command command, Displayable screen)
	{
		if (command == newPhotoCommand)
		{
			try
			{
				clearPhotos();
				leftCaptured = false;
				captureScreen.setTitle("1. LEFT EYE");
				captureScreen.setStatus("Waiting");
				captureScreen.addCommand(captureCommand);
				// If the camera could not be created, camera is null here and the exception goes
				// to the catch below. An alert with no next screen returns to the screen that was
				// current.
				camera.open(settings.getCameraDevice());
				camera.start();
				midlet.getDisplay().setCurrent(captureScreen);
				captureScreen.addCommand(exitCommand);
			}
			catch (Exception e)
			{
				Alert alert = new Alert("Problem", "Could not start camera.", null, AlertType.ERROR);
				midlet.getDisplay().setCurrent(alert);
				captureScreen.setTitle("Error!");
			}
		}
		else if(command == helpCommand)
		{
			midlet.getDisplay().setCurrent(helpForm);
		}
		else if (command == settingsCommand)
		{
			// Passes the screen the command came from along to the settings form.
			settings.show(screen);
		}
		else if(command == captureCommand)
		{
			capture();
		}
		else if(command == exitCommand)
		{
			// Runs the MIDlet cleanup and then tells the platform it has ended.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
		else if(command == uploadCommand)
		{
			// Shifts are converted to full-resolution pixels. For example, shiftX -5 at scaleShift
			// 1 is sent as -10.
			uploadForm.show(leftPhoto, rightPhoto, shiftX << scaleShift, shiftY << scaleShift);
		}
		else if(command == backCommand)
		{
			midlet.getDisplay().setCurrent(backTarget);
		}
	}
	
	private void capture() {
		// The flag and the removed command keep a repeated FIRE key or Capture command from
		// starting a second worker while one is running. The flag is cleared when the worker
		// finishes or fails.
		if(!capturing) {
			capturing = true;
			captureScreen.removeCommand(captureCommand);
			// Only the left shot resets the pair. The preview mode is read here, so both photos
			// and the buffers use one scale even if settings change between shots.
			if (!leftCaptured)
			{
				leftCaptured = true;
				shiftX = 0;
				shiftY = 0;
				combinedPixels = null;
				leftPixels = null;
				rightPixels = null;
				scaleShift = settings.getPreviewMode();
				startCapture(0);
			}
			else
			{
				startCapture(1);
			}
		}
	}
	
	/**
	 * The key code is mapped with the preview canvas's game-action table, and only FIRE triggers a
	 * capture.
	 */
	public final void handleKeyPressed(int keyCode) {
		int keyAction = previewCanvas.getGameAction(keyCode);
		if (keyAction == Canvas.FIRE) {
			capture();
		}
	}
	
	/**
	 * Layer size is taken from the full width and height shifted by scaleShift. The current shift
	 * is applied while combining, then a repaint is queued.
	 */
	private void updatePreview() {
		int width2 = width >> scaleShift;
		int height2 = height >> scaleShift;
		Constants.combineLayers(getCombinedPixels(), getLeftPixels(), getRightPixels(), width2, height2, shiftX, shiftY);
		previewCanvas.repaint();
	}
	
	/**
	 * Only the overlap of the two layers is drawn, so each side shrinks by the absolute shift. For
	 * imageWidth 320, shiftX -10 and a 240-pixel screen: width2 is 310, posx1 is 120-155 = -35 and
	 * posx2 is 275.
	 */
	public final void paintPreview(Canvas preview, Graphics graphics)
	{
		if (preview == previewCanvas)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, preview.getWidth(), preview.getHeight());
			int width2 = imageWidth - Math.abs(shiftX);
			int height2 = imageHeight - Math.abs(shiftY);
			int scrwidth = preview.getWidth();
			int scrheight = preview.getHeight();
			// Identify position and size for image.
			int posx1 = (scrwidth / 2) - (width2 / 2);
			int posy1 = (scrheight / 2) - (height2 / 2);
			int posx2 = (scrwidth / 2) + (width2 / 2);
			int posy2 = (scrheight / 2) + (height2 / 2);
			// drawRGB starts at offset 0 with scanlength imageWidth, so it shows the top-left
			// width2 x height2 block of the combined buffer, centred and possibly overflowing the
			// screen.
			graphics.drawRGB(getCombinedPixels(), 0, imageWidth, posx1, posy1, width2, height2, false);
			// Identify position and size for hints.
			posx1 = (posx1 < 0) ? 0 : posx1;
			posx2 = (posx2 > scrwidth) ? scrwidth : posx2;
			posy1 = (posy1 < 0) ? 0 : posy1;
			posy2 = (posy2 > scrheight) ? scrheight : posy2;
			// Display hint.
			graphics.setFont(font);
			String hint0 = "Use KEYPAD to align";
			graphics.setColor(0);
			graphics.drawString(hint0, posx1 + 4 + 1, posy1 + 4 + 1, Graphics.LEFT | Graphics.TOP); // shadow
			graphics.setColor(0x00ffffff);
			graphics.drawString(hint0, posx1 + 4, posy1 + 4, Graphics.LEFT | Graphics.TOP); // text
			// Display scale and photo size.
			String hint = "Scale " + Utils.SCALE_NAMES[scaleShift] + "x [" + (width2 << scaleShift) + "x" + (height2 << scaleShift) + "]";
			graphics.setColor(0);
			graphics.drawString(hint, posx2 - 4 + 1, posy2 - 4 + 1, Graphics.RIGHT | Graphics.BOTTOM); // shadow
			graphics.setColor(0x00ffffff);
			graphics.drawString(hint, posx2 - 4, posy2 - 4, Graphics.RIGHT | Graphics.BOTTOM); // text
		}
	}
	
	/**
	 * Takes a game action. Each press moves one pixel plus accumulator/4, which truncates toward
	 * zero. With moveStep 2, repeated RIGHT gives accumulators 2, 4, 6, 8 and steps 1, 2, 2, 3.
	 * Reversing before a release first works against the leftover accumulator, so LEFT after
	 * accumulator 8 yields accumulator 6 and a net step of 0.
	 */
	public final void moveOnKey(int keyPressed)
	{
		if (keyPressed == Canvas.LEFT)
		{
			keyAccumX -= moveStep;
			shiftX--;
			shiftX += (keyAccumX / 4);
			updatePreview();
		}
		else if (keyPressed == Canvas.RIGHT)
		{
			keyAccumX += moveStep;
			shiftX++;
			shiftX += (keyAccumX / 4);
			updatePreview();
		}
		else if (keyPressed == Canvas.UP)
		{
			keyAccumY -= moveStep;
			shiftY--;
			shiftY += (keyAccumY / 4);
			updatePreview();
		}
		else if (keyPressed == Canvas.DOWN)
		{
			keyAccumY += moveStep;
			shiftY++;
			shiftY += (keyAccumY / 4);
			updatePreview();
		}
	}
	
	/**
	 * Only the released key's axis is reset, so holding the other axis keeps its speed.
	 */
	public final void resetKeyAccumulators(int keyReleased)
	{
		if ((keyReleased == Canvas.LEFT) || (keyReleased == Canvas.RIGHT))
			keyAccumX = 0;
		else if ((keyReleased == Canvas.UP) || (keyReleased == Canvas.DOWN))
			keyAccumY = 0;
	}
}
