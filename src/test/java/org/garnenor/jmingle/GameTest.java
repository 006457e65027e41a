/*
 * Runs JMingle in Phone's headless emulator and checks it from the outside: the strings drawn,
 * which screen is current, and private state read by reflection. Keys go through the emulator's
 * display access, either as timed presses or, where two must be held together, as raw keyPressed
 * and keyReleased calls. The last two tests paint widgets onto a recorder that keeps only the y of
 * each string or image drawn.
 */
package org.garnenor.jmingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.garnenor.widgets.ChoiceWidget;
import org.garnenor.widgets.MonologueWidget;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Start, tutorial, walk, main menu, exit, pause: JMingle as the emulator runs it. */
public class GameTest {
	/**
	 * The game's local Bluetooth address, from which the tests rebuild the tutorial minglet's
	 * name.
	 */
	private static String address;

	@BeforeClass
	public static void bluetooth() throws Exception {
		address = Phone.bluetooth();
	}

	@Test
	public void startShowsTutorialWithMingletNamedFromLocalAddress() throws Exception {
		Phone.clear();
		Phone.start();

		assertTrue(Phone.current() instanceof TutorialScreen);
		String name = Utils.makeName(Utils.hexToDecimal(address));
		assertEquals(name, ((Actor) Phone.get(Phone.current(), "minglet")).getName());
		assertTrue(Phone.shows("Hi " + name + "! Welcome"));
		// Within a second nothing holding the unreplaced placeholder may be drawn.
		assertFalse(Phone.shows("Hi %name%", 1000));
	}

	@Test
	public void firePagesThroughTheIntroToTheField() throws Exception {
		Phone.start();
		TutorialScreen tutorial = (TutorialScreen) Phone.current();
		String name = Utils.makeName(Utils.hexToDecimal(address));
		// The first FIRE shows the whole page at once, the next one the next page.
		Phone.press(Canvas.FIRE);
		Phone.clear();
		assertTrue(Phone.shows("Hi " + name + "! Welcome to the field.", 300));
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows("Walk with"));

		MonologueWidget intro = (MonologueWidget) Phone.get(tutorial, "monoBox");
		// Up to twenty FIREs end the intro; the tutorial stays current until one more FIRE sends
		// event 2 and JMingle switches to the field.
		for (int i = 0; i < 20 && intro.isActive(); i++)
			Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows("Browse shows everyone", 0));
		assertSame(tutorial, Phone.current());
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.current() instanceof Field);
	}

	@Test
	public void arrowsWalkThePlayerInsideTheFieldsBounds() throws Exception {
		Field field = Phone.toField(Phone.start());
		Actor player = (Actor) Phone.get(field, "player");
		int x = player.getX();

		Phone.hold(Canvas.LEFT, 500);
		assertTrue(player.getX() < x);
		Thread.sleep(200);
		assertEquals(0, player.getState());

		// Held long enough to cross the whole field.
		int key = field.getKeyCode(Canvas.LEFT), up = field.getKeyCode(Canvas.UP);
		// Left and up are pressed raw rather than through Phone.hold, so that both stay down
		// together for three seconds.
		Phone.midlet().getDisplayAccess().keyPressed(key);
		Phone.midlet().getDisplayAccess().keyPressed(up);
		Thread.sleep(3000);
		assertEquals(Actor.WALK_UP, player.getState());
		Phone.midlet().getDisplayAccess().keyReleased(key);
		Phone.midlet().getDisplayAccess().keyReleased(up);
		// Clamped at the left edge with x at half the player's width, and at the top with y at
		// BOUNDARY_TOP plus the player's height.
		assertEquals(player.getWidth() / 2, player.getX());
		assertEquals(((Integer) Phone.get(field, "BOUNDARY_TOP")).intValue() + player.getHeight(), player.getY());

		// Five seconds of RIGHT reaches the far side, clamped at BOUNDARY_RIGHT less half a width;
		// three seconds of DOWN then stops y at the canvas height.
		Phone.hold(Canvas.RIGHT, 5000);
		assertEquals(((Integer) Phone.get(field, "BOUNDARY_RIGHT")).intValue() - player.getWidth() / 2, player.getX());
		// The camera has followed the player past the first screen.
		assertTrue(((Camera) Phone.get(field, "camera")).getX() > field.getWidth() / 2);
		Phone.hold(Canvas.DOWN, 3000);
		assertEquals(field.getHeight(), player.getY());
	}

	@Test
	public void mainMenuTurnsCancelsAndExitEndsTheGame() throws Exception {
		JMingle game = Phone.start();
		Phone.toField(game);

		Phone.clear();
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows("Scan"));
		// Two RIGHTs from Scan land on Cancel, and picking it closes the menu, so Cancel is no
		// longer drawn.
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.RIGHT);
		Phone.clear();
		assertTrue(Phone.shows("Cancel"));
		Phone.press(Canvas.FIRE);
		Phone.clear();
		assertFalse(Phone.shows("Cancel", 1000));

		Phone.press(Canvas.FIRE);
		// One LEFT from where the menu opens lands on Exit; picking it makes the field send event
		// 2, JMingle destroys itself, and the emulator's current MIDlet is no longer this game.
		Phone.press(Canvas.LEFT);
		Phone.clear();
		assertTrue(Phone.shows("Exit"));
		Phone.press(Canvas.FIRE);
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == game);
	}

	@Test
	public void pauseStopsTheScreenShownAndResumeStartsIt() throws Exception {
		JMingle game = Phone.start();
		MonologueWidget intro = (MonologueWidget) Phone.get(Phone.current(), "monoBox");
		// The intro stops typing while the game is paused, and after the tutorial is left.
		Phone.midlet().pauseApp();
		Thread.sleep(200);
		int typed = ((Integer) Phone.get(intro, "tick")).intValue();
		Thread.sleep(500);
		assertEquals(typed, ((Integer) Phone.get(intro, "tick")).intValue());
		Phone.midlet().startApp();
		Thread.sleep(300);
		assertTrue(((Integer) Phone.get(intro, "tick")).intValue() > typed);
		// Moving to the field pauses the tutorial, so its tick stays frozen although the game is
		// running.
		Field field = Phone.toField(game);
		Thread.sleep(200);
		typed = ((Integer) Phone.get(intro, "tick")).intValue();
		Thread.sleep(500);
		assertEquals(typed, ((Integer) Phone.get(intro, "tick")).intValue());

		Actor player = (Actor) Phone.get(field, "player");
		int x = player.getX();
		// While paused the held key leaves the player where it was; startApp then resumes the same
		// Field instead of making a new one.
		Phone.midlet().pauseApp();
		Phone.hold(Canvas.LEFT, 500);
		assertEquals(x, player.getX());
		Phone.midlet().startApp();
		assertSame(field, Phone.current());
		Phone.hold(Canvas.LEFT, 500);
		assertTrue(player.getX() < x);
	}

	/** Records the y of each string and image drawn. */
	private static Graphics recorder(final List<Integer> ys) {
		// The 176 by 208 image only backs the graphics: both overrides add y to the list and draw
		// nothing.
		J2SEMutableImage image = new J2SEMutableImage(176, 208);
		return new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
			public void drawString(String s, int x, int y, int anchor) { ys.add(y); }
			public void drawImage(Image img, int x, int y, int anchor) { ys.add(y); }
		};
	}

	@Test
	public void monologueLoadsAgainOnceClosedAndCentresAFullPage() throws Exception {
		Phone.start();
		MonologueWidget box = new MonologueWidget(0, 0, 60, 3, 3);
		box.setFont(JMingle.DEFAULT_FONT);
		box.loadFile("/res/text/intro.txt");
		box.setActive(true);
		while (box.isActive())
			box.action();
		box.loadFile("/res/text/intro.txt");
		box.setActive(true);
		box.tick();

		// The first page, "Hi (null)! Welcome to the field.", fills the three rows.
		box.action();
		List<Integer> ys = new ArrayList<Integer>();
		box.paint(recorder(ys));
		// top is the third recorded y less one font height, below is the box height less the first
		// recorded y; they may differ by one pixel.
		int top = ys.get(2) - JMingle.DEFAULT_FONT.getHeight(), below = box.getHeight() - ys.get(0);
		assertTrue(top + " above, " + below + " below", Math.abs(top - below) <= 1);
	}

	@Test
	public void listGoingUpPutsTheCursorOnTheChosenLine() throws Exception {
		Phone.start();
		ChoiceWidget menu = new ChoiceWidget(ChoiceWidget.TYPE_LIST);
		menu.setDirection(ChoiceWidget.DIR_UP);
		menu.addChoice("Scan");
		menu.addChoice("Exit");
		menu.setPosition(88, 100);
		List<Integer> ys = new ArrayList<Integer>();
		menu.paint(recorder(ys));
		// The cursor is centred on its y; the line above the list's y ends at its own.
		int cursor = ys.get(0), line = ys.get(1);
		assertTrue(cursor < line && cursor > line - Font.getDefaultFont().getHeight());
	}
}
