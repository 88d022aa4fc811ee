package com.cymeria.j2me.m3dcam;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.StereoController;

public class m3DcamMidlet extends MIDlet {

	private Display display;
	private StereoController controller;

	public void startApp() {
		// Must be set before the controller is built, because its constructor shows screens
		// through getDisplay(). A resume after pauseApp keeps the controller and its screens.
		display = Display.getDisplay(this);
		if (controller == null) {
			controller = new StereoController(this);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		controller.release();
	}

	public Display getDisplay() {
		return display;
	}
}
