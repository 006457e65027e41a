package org.garnenor.jmingle;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the tutorial, then the field, and ends when the field's menu picks Exit. Both
 * screens send event 2 when they are done.
 */
public class JMingle extends MIDlet implements EventPipe {
	public static final Font	DEFAULT_FONT	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private MingleTracker		tracker;
	private TutorialScreen		tutorial;
	private Field				field;

	protected void startApp() {
		// After a pause the screen shown is resumed; no new screens are made.
		if (field != null) {
			field.start();
		} else if (tutorial != null) {
			tutorial.start();
		} else {
			tracker = new MingleTracker();
			tutorial = new TutorialScreen();
			tutorial.setEventPipe(this);
			Display.getDisplay(this).setCurrent(tutorial);
			tutorial.start();
		}
	}

	protected void pauseApp() {
		if (field != null)
			field.pause();
		else if (tutorial != null)
			tutorial.pause();
	}

	protected void destroyApp(boolean unconditional) {
		if (field != null)
			field.pause();
	}

	public void eventReceived(int eventCode) {
		if (eventCode != 2)
			return;

		if (field == null) {
			// The tutorial is done: on to the field.
			tutorial.pause();
			field = new Field(tracker);
			field.setEventHandler(this);
			Display.getDisplay(this).setCurrent(field);
			field.start();
		} else {
			// Exit was picked from the field's main menu.
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
