package org.garnenor.jmingle;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * MicroEmulator's phone set up headless, as org.microemu.app.Headless sets it up, that starts
 * JMingle the way the emulator's Main does and records each string drawn on what the screen shows.
 */
class Phone {
	private static final List<String> drawn = new ArrayList<String>();

	private static final EmulatorContext context = new EmulatorContext() {
		private final DisplayComponent screen = new Screen();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this) {
			public Image createImage(int width, int height) {
				return new J2SEMutableImage(width, height) {
					public javax.microedition.lcdui.Graphics getGraphics() {
						return new Recorder(this);
					}
				};
			}
		};
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() { return screen; }
		public InputMethod getDeviceInputMethod() { return inputMethod; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fontManager; }
		public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
		public boolean platformRequest(String url) { return false; }
	};

	/** The device's screen: paints the current displayable as the emulator asks it to. */
	private static class Screen implements DisplayComponent {
		private J2SEMutableImage image;

		public void addDisplayRepaintListener(DisplayRepaintListener l) {}
		public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
		public MutableImage getDisplayImage() { return image; }

		public synchronized void repaintRequest(int x, int y, int width, int height) {
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			if (display == null || display.getCurrent() == null)
				return;
			if (image == null)
				image = new J2SEMutableImage(context.getDeviceDisplay().getFullWidth(), context.getDeviceDisplay().getFullHeight());
			display.paint(new Recorder(image));
		}
	}

	/** Records the strings drawn on the screen or on the current game canvas's buffer. */
	private static class Recorder extends J2SEDisplayGraphics {
		private final MutableImage target;

		Recorder(J2SEMutableImage target) {
			super(clipped(target), target);
			this.target = target;
		}

		private static Graphics2D clipped(J2SEMutableImage image) {
			Graphics2D g = (Graphics2D) image.getImage().getGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			return g;
		}

		public void drawString(String str, int x, int y, int anchor) {
			Displayable shown = current();
			if (target == context.getDisplayComponent().getDisplayImage()
					|| (shown instanceof GameCanvas && target == get(shown, GameCanvas.class, "offscreenBuffer"))) {
				synchronized (drawn) {
					drawn.add(str);
				}
			}
			super.drawString(str, x, y, anchor);
		}
	}

	/** BlueCove's emulator, in this JVM; returns the game's local address. */
	static String bluetooth() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
		String address = LocalDevice.getLocalDevice().getBluetoothAddress();
		// The phones nearby get stacks of their own; every other thread keeps the game's.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		return address;
	}

	/** Puts an emulated phone with that address nearby; returns its name. */
	static String phoneNearby(String address) throws Exception {
		final String[] name = new String[1];
		Thread phone = new Thread(() -> {
			try {
				EmulatorTestsHelper.useThreadLocalEmulator(null, address);
				name[0] = LocalDevice.getLocalDevice().getFriendlyName();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		phone.start();
		phone.join();
		return name[0];
	}

	/** Starts JMingle as `Main --appclassloader system org.garnenor.jmingle.JMingle` does. */
	static JMingle start() {
		Common emulator = new Common(context);
		List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", JMingle.class.getName()));
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// The display shows the MIDlet's first screen a moment later.
		for (int i = 0; i < 50 && current() == null; i++)
			sleep(100);
		return (JMingle) MIDletBridge.getCurrentMIDlet();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends the tutorial as TutorialScreen does, and waits for the field to show. */
	static Field toField(JMingle game) {
		game.eventReceived(2);
		for (int i = 0; i < 50 && !(current() instanceof Field); i++)
			sleep(100);
		return (Field) current();
	}

	static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess();
	}

	static Displayable current() {
		DisplayAccess display = midlet().getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	/** Presses and releases the key for a game action, as the keypad does. */
	static void press(int gameAction) throws InterruptedException {
		hold(gameAction, 150);
		Thread.sleep(150);
	}

	static void hold(int gameAction, long millis) throws InterruptedException {
		int key = ((Canvas) current()).getKeyCode(gameAction);
		midlet().getDisplayAccess().keyPressed(key);
		Thread.sleep(millis);
		midlet().getDisplayAccess().keyReleased(key);
	}

	static void clear() {
		synchronized (drawn) {
			drawn.clear();
		}
	}

	/** Waits up to 5 s for a string holding text to be drawn since the last clear. */
	static boolean shows(String text) throws InterruptedException {
		return shows(text, 5000);
	}

	static boolean shows(String text, long millis) throws InterruptedException {
		for (long waited = 0; ; waited += 100) {
			synchronized (drawn) {
				for (String s : drawn)
					if (s.indexOf(text) >= 0)
						return true;
			}
			if (waited >= millis)
				return false;
			Thread.sleep(100);
		}
	}

	static Object get(Object o, String name) {
		return get(o, o.getClass(), name);
	}

	static Object get(Object o, Class<?> type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
