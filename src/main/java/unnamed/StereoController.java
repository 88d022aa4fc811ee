/*
 * Runs the capture-and-align flow across a start form, a help form, a capture canvas fed by a
 * camera player, and an align canvas showing a red/cyan overlay of two snapshots. takePhoto is
 * called twice: the first call records the left photo, and the second records the right one, then
 * scales both, filters left to red and right to cyan, merges them and switches to the align
 * screen. Arrow keys move the offset in scaled pixels, and each move re-merges the arrays. Upload
 * sends the raw photos with the offset scaled back to full size. The geometry fields, the pixel
 * buffers and capturing are shared between the UI thread and the capture thread.
 */
package unnamed;

import com.cymeria.j2me.m3dcam.m3DcamMidlet;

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

public final class StereoController implements CommandListener {

	private Form mainForm;
	private Form helpForm;
	private SettingsForm cameraSetup;

	private AlignCanvas alignCanvas;
	private UploadForm uploader;
	private Alert alignmentAlert;

	private CameraPlayer frameGrabber;
	private PreviewCanvas captureCanvas;

	/**
	 * Font for the two labels drawn over the align preview.
	 */
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private m3DcamMidlet midlet;

	private Image helpImage;
	/**
	 * Screen the Back command returns to; it starts as mainForm and becomes alignCanvas once a
	 * pair has been processed.
	 */
	private Displayable returnScreen;

	/**
	 * Raw snapshot bytes from the camera; they are decoded for the preview and handed to the
	 * uploader unchanged.
	 */
	private byte[] leftPhoto;
	private byte[] rightPhoto;

	/**
	 * Scaled pixel buffers, allocated lazily by their getters and set to null when a new pair
	 * starts so they are rebuilt for that pair's size.
	 */
	private int[] leftPixels;
	private int[] rightPixels;
	private int[] resultPixels;

	/**
	 * Alignment offset in scaled pixels; a positive offsetX reads the left (red) array further
	 * right, because addImages takes it as A.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Per-axis key acceleration; each move adds moveStep to it, and stopMoving resets it.
	 */
	private int velocityX;
	private int velocityY;
	private int moveStep;
	/**
	 * Downscale exponent, read from settings once per pair when the left photo is taken.
	 */
	private int scalePower;

	/**
	 * The full sizes come from the decoded left photo and the scaled sizes from its downscaled
	 * copy; the scaled width is also the row stride for every buffer.
	 */
	private int fullWidth = 0;
	private int fullHeight = 0;
	private int scaledWidth = 0;
	private int scaledHeight = 0;

	private Command newPhotoCommand = new Command("New photo", Command.SCREEN, 1);
	private Command helpCommand = new Command("Help", Command.HELP, 3);
	private Command settingsCommand = new Command("Settings", Command.SCREEN, 4);
	private Command backCommand = new Command("Back", Command.BACK, 0);
	private Command captureCommand = new Command("Capture", Command.SCREEN, 1);
	private Command uploadCommand = new Command("Upload", Command.SCREEN, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);

	/**
	 * leftTaken decides which eye the next capture is for, and capturing blocks a second capture
	 * while the background job runs.
	 */
	private boolean leftTaken;
	private boolean capturing = false;


	public StereoController(m3DcamMidlet midlet) {

		this.midlet = midlet;

		leftTaken = false;
		velocityX = velocityY = 0;
		moveStep = 2;		
		
		// Main screen when starting up
		mainForm = new Form("m3Dcam");
		
		// Images
		try {
			// If the image can't be read, helpImage stays null and the ImageItems that use it show
			// no picture.
			helpImage = Image.createImage("/help3.png");
		} catch (java.io.IOException e1) {
		}
		
		ImageItem glassesImage = new ImageItem(null, helpImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "glasses");
		StringItem loadingText = new StringItem(null, "Loading...");
		loadingText.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		
		addSpacer(mainForm, 10);
		mainForm.append(glassesImage);
		addSpacer(mainForm, 10);
		mainForm.append(loadingText);
		// The start form is shown before the heavier setup below, so the loading text stays
		// visible while help images, settings, canvases and the camera are built.
		midlet.getDisplay().setCurrent(mainForm);
		returnScreen = mainForm;

		try {

			// An image load failure skips the rest of the help form, which then has only the items
			// appended before it.
			helpForm = new Form("Help");
			helpForm.append("Here's a step-by-step guide to creating the perfect 3D photo.");
			
			addSpacer(helpForm);
			
			ImageItem helpImage1 = new ImageItem(null, Image.createImage("/help1.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "step 1 and 2");
			helpForm.append(helpImage1);
		
			addSpacer(helpForm);
			
			StringItem helpText1 = new StringItem("Step 1:", "Take the LEFT EYE photo. You need to ensure the subject of the photo remains VERY STILL between BOTH shots.");
			helpForm.append(helpText1);
			
			addSpacer(helpForm);
			
			StringItem helpText2 = new StringItem("Step 2:", "Move the phone camera about 5 cm right (sideways with NO rotation) then take the RIGHT EYE photo.\n" +
                                                        "For distant scenes (e.g. landscape) you may need to move MORE and for scenes close-up (e.g. objects within 5 metres) you may need to move LESS.\n" +
                                                        "Experiment for best results!");
			helpForm.append(helpText2);
			
			addSpacer(helpForm);
			
			StringItem helpText3 = new StringItem("Tip:", "Try closing your right, then left eye separately and imagine each as the camera viewfinder.");
			helpForm.append(helpText3);
			
			addSpacer(helpForm);
			
			StringItem helpText4 = new StringItem("Step 3:", "Align the two photos using the ARROW KEYS. Try to align/overlay the RED and CYAN parts perfectly for an object in your scene (experiment with different objects for best 3D)."); 
			helpForm.append(helpText4);

			addSpacer(helpForm);
			
			ImageItem helpImage2 = new ImageItem(null, Image.createImage("/help2.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "step 3");
			helpForm.append(helpImage2);
			
			addSpacer(helpForm);
			
			StringItem helpText5 = new StringItem("Tip:", "Wear your 3D glasses whilst aligning the two layers to get an idea of what works best.");
			helpForm.append(helpText5);
			
			addSpacer(helpForm);
			
			ImageItem helpImage3 = new ImageItem(null, helpImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "step 4");
			helpForm.append(helpImage3);
			
			addSpacer(helpForm);
			
			StringItem helpText6 = new StringItem("Step 4:", "To save and share your 3D photo, upload it to www.stereo-share.example.\nWhen the upload has finished you'll be given a 6-DIGIT TOKEN which you can use to tweak the alignment of your photo with the online m3Dcam Editor.");
			helpForm.append(helpText6);
			
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);

		} catch (java.io.IOException e1) {
		}
		
	
		// Create objects
		try {
			// A failure here shows an error alert, but construction continues.
			cameraSetup = new SettingsForm(midlet.getDisplay());
		} catch (ChainedException e1) {
			Alert alert = new Alert("Problem", e1.getMessage(), null, AlertType.ERROR);
			midlet.getDisplay().setCurrent(alert);			
		}

		alignCanvas = new AlignCanvas(this);
		alignCanvas.addCommand(newPhotoCommand);
		alignCanvas.addCommand(uploadCommand);
		alignCanvas.addCommand(helpCommand);
		alignCanvas.addCommand(settingsCommand);
		alignCanvas.addCommand(exitCommand);

		alignCanvas.setCommandListener(this);

		uploader = new UploadForm(midlet, alignCanvas, cameraSetup);

		alignmentAlert = new Alert("Alignment", "Use KEYPAD to move layers until they align perfectly for object(s) in focus. Put RED-CYAN glasses on and enjoy 3D!", null, AlertType.INFO);
		// FOREVER keeps the instructions up until they are dismissed; setCurrent(alignmentAlert,
		// alignCanvas) then moves on to the canvas.
		alignmentAlert.setTimeout(Alert.FOREVER);

		captureCanvas = new PreviewCanvas(this);

		captureCanvas.addCommand(captureCommand);
		captureCanvas.setCommandListener(this);

		// Camera player for the capture screen
		try {
			// Links the player and the capture canvas both ways: the player is given the canvas,
			// and the canvas's camera field gets the player.
			frameGrabber = new CameraPlayer(captureCanvas);
			captureCanvas.camera = frameGrabber;
		} catch(ChainedException e) {
			Alert alert = new Alert("Problem", "Could not access camera.", null, AlertType.ERROR);
			midlet.getDisplay().setCurrent(alert);
		}

		
		// The start form gets its commands only after every object above exists, replacing the
		// loading text.
		mainForm.setTitle("m3Dcam v" + midlet.getAppProperty("MIDlet-Version"));
		loadingText.setText("Create 3D photos with your mobile phone!");
		mainForm.addCommand(newPhotoCommand);
		mainForm.addCommand(settingsCommand);
		mainForm.addCommand(helpCommand);
		mainForm.addCommand(exitCommand);
		mainForm.setCommandListener(this);
	}
	
	
	public static void addSpacer(Form form) {
		addSpacer(form, 5);
	}
	
	/**
	 * height is the vertical gap in pixels; the one-argument overload uses 5.
	 */
	private static void addSpacer(Form form, int height) {
		form.append(new Spacer(1000, height));
	}


	/**
	 * Called from destroyApp; the settings and camera parts are null-checked because their
	 * constructors may have failed.
	 */
	public final void release() {
		clearPhotos();
		if(uploader != null) {
			uploader.cancelUpload();
		}
		if(cameraSetup != null) {
			cameraSetup.close();
		}
		if(frameGrabber != null) {
			frameGrabber.releasePlayer();
		}
	}


	private int[] getResultPixels() {
		if(resultPixels == null) {
			// The size is fixed on first call, so this must come after the full size and
			// scalePower are set for the pair; 640x480 at scalePower 1 gives 153600 entries for a
			// 320x240 image.
			resultPixels = new int[(fullWidth * fullHeight) >> scalePower];
		}
		return resultPixels;
	}

	private int[] getLeftPixels() {
		if(leftPixels == null) {
			leftPixels = new int[(fullWidth * fullHeight) >> scalePower];
		}
		return leftPixels;
	}

	private int[] getRightPixels() {
		if(rightPixels == null) {
			rightPixels = new int[(fullWidth * fullHeight) >> scalePower];
		}
		return rightPixels;
	}


	/**
	 * Only the byte arrays are dropped here; the pixel buffers are reset in takePhoto.
	 */
	private void clearPhotos() {
		leftPhoto = rightPhoto = null;
	}

	/**
	 * Runs on a new thread so the UI thread isn't blocked during the snapshot and the image work.
	 * Mode 0 stores the left shot, and mode 1 stores the right shot and builds the preview.
	 */
	private void processCapture(final int mode) {

		Runnable job = new Runnable() {
			
			public final void run() {

				Alert alert;

				try {

					captureCanvas.setTitle("Capturing");
					
					if(mode == 0) {
						leftPhoto = frameGrabber.takeSnapshot(cameraSetup.requestParams);
						// takePhoto removed Capture, so it is added back for the second shot.
						captureCanvas.addCommand(captureCommand);
						captureCanvas.setTitle("2. RIGHT EYE");
					} else if(mode == 1) {

						rightPhoto = frameGrabber.takeSnapshot(cameraSetup.requestParams);
												
						frameGrabber.stop();
						// The camera is stopped and released before decoding; New photo starts it
						// again through startCamera.
						frameGrabber.releasePlayer();

						captureCanvas.setTitle("Please wait...");

						// Process
						captureCanvas.setStatusText("[1/4] Scaling LEFT");
						
						Image left = Image.createImage(leftPhoto, 0, leftPhoto.length);

						// The full size comes from the left photo only, and the right photo is
						// read with the same scaled size, so both shots must share their
						// dimensions.
						fullWidth = left.getWidth();
						fullHeight = left.getHeight();
						
						left = ImageOps.scaleImageDown(left, scalePower);
						
						scaledWidth = left.getWidth();
						scaledHeight = left.getHeight();
						
						// This first getter call allocates the left buffer, now that the full size
						// is known.
						left.getRGB(getLeftPixels(), 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
						
						captureCanvas.setStatusText("[2/4] Filter LEFT");
						
						// cameraSetup.filter chooses between isolate and gray mode for both eyes.
						ImageOps.applyColorFilter(getLeftPixels(), scaledWidth, scaledHeight, ImageOps.CHANNEL_RED, cameraSetup.filter);
						
						// Save memory
						System.gc();
						
						captureCanvas.setStatusText("[3/4] Scaling RIGHT");

						// Process
						final Image right = Image.createImage(rightPhoto, 0, rightPhoto.length);
						
						Image scaledRight = ImageOps.scaleImageDown(right, scalePower);
						scaledRight.getRGB(getRightPixels(), 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);

						captureCanvas.setStatusText("[4/4] Filter RIGHT");
						
						ImageOps.applyColorFilter(getRightPixels(), scaledWidth, scaledHeight, ImageOps.CHANNEL_CYAN, cameraSetup.filter);

						// Show
						offsetX = offsetY = 0;
						// The offsets were just reset to zero, so the first preview overlays the
						// two shots exactly.
						updatePreview();

						midlet.getDisplay().setCurrent(alignmentAlert, alignCanvas);
						returnScreen = alignCanvas;
					}

					// Reached on success in both modes; the return skips the error display below,
					// and both catch paths reset the flag themselves.
					capturing = false;

					return;
					
				} catch(Exception e2) {
					// Error
					alert = new Alert("Error", new StringBuffer().append("An error occured. Please try changing your settings (consult forum for details). Error = ").append(e2.getClass()).append(", ").append(e2.getMessage()).append(", ").append(Utils.getMemoryStatus()).toString(), null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
				} catch(Throwable t) {
					alert = new Alert("Out of memory?", new StringBuffer().append("Change settings and/or ensure you have latest firmware. ").append(Utils.getMemoryStatus()).toString(), null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					alert.addCommand(exitCommand);
					alert.setCommandListener(StereoController.this);
				}
				
				capturing = false;
				midlet.getDisplay().setCurrent(alert);
			}
			
		};
		
		new Thread(job).start();
	}

	
	public final void commandAction(Command command, Displayable screen) {

		// Resets to the left-eye step and starts the camera on the device chosen in settings
		// before showing the capture canvas.
		if(command == newPhotoCommand) {

			try {
				clearPhotos();
				leftTaken = false;
				captureCanvas.setTitle("1. LEFT EYE");
				captureCanvas.setStatusText("Waiting");
				captureCanvas.addCommand(captureCommand);

				frameGrabber.startCamera(cameraSetup.getCameraDevice());
				frameGrabber.start();
				
				midlet.getDisplay().setCurrent(captureCanvas);
				captureCanvas.addCommand(exitCommand);
			} catch(ChainedException e1) {
				Alert alert = new Alert("Problem", "Could not start camera.", null, AlertType.ERROR);
				midlet.getDisplay().setCurrent(alert);
				captureCanvas.setTitle("Error!");
			}

		} else if(command == helpCommand) {

			midlet.getDisplay().setCurrent(helpForm);

		} else if(command == settingsCommand) {

			cameraSetup.show(screen);

		} else if(command == captureCommand) {

			takePhoto();

		} else if(command == exitCommand) {

			// destroyApp releases the photos, the upload and the camera before the MIDlet ends.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();

		} else if(command == uploadCommand) {

			// Offsets are shifted back to full resolution, so 7 at scalePower 2 uploads as 28; the
			// raw photos are sent, not the filtered preview.
			uploader.show(leftPhoto, rightPhoto, offsetX << scalePower, offsetY << scalePower);

		} else if(command == backCommand) {
			midlet.getDisplay().setCurrent(returnScreen);
		}
	}

	private void takePhoto()
	{
		// Ignores Capture or fire while a job is running; the job clears capturing on its success
		// path and in both catch paths.
		if(capturing) { return; }
		capturing = true;

		captureCanvas.removeCommand(captureCommand);
		int mode;

		if(!leftTaken) {
			leftTaken = true;
			offsetX = offsetY = 0;
			// Nulling the buffers makes the getters reallocate them for this pair's size and
			// scalePower.
			resultPixels = leftPixels = rightPixels = null;
			mode = 0;
			// Read only here, so both photos of a pair use the same scale.
			scalePower = cameraSetup.getPreviewMode();
		} else {
			mode = 1;
		}
		
		processCapture(mode);
	}
	

	public final void handleFireKey(int keyCode) {
		
		// Fire goes through takePhoto, so it shares the Capture command's guard and the
		// left-then-right order.
		if(alignCanvas.getGameAction(keyCode) == Canvas.FIRE) {
			takePhoto();
		}
	}

	private void updatePreview() {

		// These match scaledWidth and scaledHeight, because scaleImageDown shifts each size the
		// same way.
		final int w = fullWidth >> scalePower;
		final int h = fullHeight >> scalePower;

		ImageOps.addImages(getResultPixels(), getLeftPixels(), getRightPixels(), w, h, offsetX, offsetY);
		alignCanvas.repaint();
	}

	/**
	 * Draws resultPixels centred on the canvas, then two shadowed labels at the top-left and
	 * bottom-right of the image area.
	 */
	public final void paintPreview(Canvas canvas, Graphics g) {
		if(canvas == alignCanvas) {

			// Blank background
			g.setColor(0x000000);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			// w and h are the overlap size; scaledWidth 160 with offsetX -6 gives w=154.
			int w = scaledWidth - Math.abs(offsetX);
			int h = scaledHeight - Math.abs(offsetY);

			int cw = canvas.getWidth();
			int ch = canvas.getHeight();

			int x1 = cw/2 - w/2;
			int y1 = ch/2 - h/2;

			int x2 = cw/2 + w/2;
			int y2 = ch/2 + h/2;

			// Draw centered. The preview may be larger than the canvas, and only the part on the
			// canvas is passed, since MicroEmulator's drawRGB does not clip.
			int left = Math.max(x1, 0);
			int top = Math.max(y1, 0);
			// The offset skips pixels that fall off the canvas; with y1=-10 and x1=0, reading
			// starts 10 rows down.
			g.drawRGB(getResultPixels(), (top - y1) * scaledWidth + left - x1, scaledWidth, left, top,
					Math.min(x1 + w, cw) - left, Math.min(y1 + h, ch) - top, false);

			// The label corners are clamped so the text stays on screen.
			if(x1 < 0) x1 = 0;
			if(x2 > cw) x2 = cw;
			if(y1 < 0) y1 = 0;
			if(y2 > ch) y2 = ch;


			int pad = 4;
			x1 += pad;
			y1 += pad;

			// Info
			g.setFont(font);

			String info = "Use KEYPAD to align";

			g.setColor(0x000000);
			// Drawing black one pixel down-right and then white gives a shadow that stays readable
			// on any background.
			g.drawString(info, x1+1, y1+1, Graphics.LEFT|Graphics.TOP);
			g.setColor(0xFFFFFF);
			g.drawString(info, x1, y1, Graphics.LEFT|Graphics.TOP);

			x2 -= pad;
			y2 -= pad;

			// Reports the overlap at full resolution. Utils.SCALE_NAMES needs an entry for
			// every scalePower the settings can return.
			info = new StringBuffer().append("Scale ").append(Utils.SCALE_NAMES[scalePower]).append("x [").append(w << scalePower).append("x").append(h << scalePower).append("]").toString();

			g.setColor(0x000000);
			g.drawString(info, x2+1, y2+1, Graphics.RIGHT|Graphics.BOTTOM);
			g.setColor(0xFFFFFF);
			g.drawString(info, x2, y2, Graphics.RIGHT|Graphics.BOTTOM);

		}
	}

	/**
	 * Velocity changes first, then the offset moves by one pixel plus velocity/4, so with moveStep
	 * 2, repeated RIGHT presses move 1, 2, 2, 3. Velocity persists until stopMoving, so pressing
	 * LEFT at velocityX 8 leaves it at 6 and moves 0.
	 */
	public final void moveAlignment(int gameKeyCode) {

		if(gameKeyCode == Canvas.LEFT) {
			velocityX -= moveStep;
			offsetX += velocityX/4 - 1;
		} else if(gameKeyCode == Canvas.RIGHT) {
			velocityX += moveStep;
			offsetX += 1 + velocityX/4;
		} else if(gameKeyCode == Canvas.UP) {
			velocityY -= moveStep;
			offsetY += velocityY/4 - 1;
		} else if(gameKeyCode == Canvas.DOWN) {
			velocityY += moveStep;
			offsetY += 1 + velocityY/4;
		} else {
			return; // No handling needed
		}

		updatePreview();
	}

	/**
	 * Only the released key's axis is reset, ending the acceleration for that axis alone.
	 */
	public final void stopMoving(int gameKeyCode) {
		if(gameKeyCode == Canvas.LEFT || gameKeyCode == Canvas.RIGHT) {
			velocityX = 0;
		} else if(gameKeyCode == Canvas.UP || gameKeyCode == Canvas.DOWN) {
			velocityY = 0;
		}
	}
}
