/*
 * Drives Mingle, Info and Browse by keypresses on the emulated phone and checks both the strings
 * drawn and what the MingleTracker holds. Each test starts a fresh MIDlet already on the field,
 * and minglets come from a one-device list handed to receiveDeviceList rather than from a scan.
 * The last test checks that a second MingleTracker reads back what the first stored.
 */
package org.garnenor.jmingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.garnenor.bluetooth.Device;
import org.garnenor.widgets.MonologueWidget;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mingle, Info and Browse, and the Mingle book behind them. */
public class BookTest {
	private JMingle game;
	private Field field;

	/**
	 * Starts BlueCove's emulator once for the class, so the game has a local Bluetooth address.
	 */
	@BeforeClass
	public static void bluetooth() throws Exception {
		Phone.bluetooth();
	}

	@Before
	public void start() {
		game = Phone.start();
		field = Phone.toField(game);
	}

	/** A scan that found one phone, its minglet then walked onto. */
	private Actor mingletTouchingPlayer(String address, String owner) {
		Vector devices = new Vector();
		devices.addElement(new Device(address, owner));
		field.receiveDeviceList(devices);
		Actor player = (Actor) Phone.get(field, "player");
		Actor minglet = (Actor) ((Vector) Phone.get(field, "inhabitants")).elementAt(0);
		// Putting the minglet on the player's x and y makes them touch; the sleep lets that settle
		// before keys are sent.
		minglet.setPosition(player.getX(), player.getY());
		Phone.sleep(200);
		return minglet;
	}

	/**
	 * FIRE twice, RIGHT the given number of times, then FIRE; in these tests 0 picks Mingle and 1
	 * picks Info.
	 */
	private void pickMingletAction(int presses) throws InterruptedException {
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		for (int i = 0; i < presses; i++)
			Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void mingleShowsTheMessageAndRecordsTheMeeting() throws Exception {
		MingleTracker book = (MingleTracker) Phone.get(game, "tracker");
		Actor minglet = mingletTouchingPlayer("00AA00BB00CC", "Alice");
		// Taken after setup, so the stored last-seen time must fall between this and the moment of
		// the check.
		long before = System.currentTimeMillis();

		Phone.clear();
		pickMingletAction(0);
		// The message box wraps the line after "with".
		assertTrue(Phone.shows("Mingled with "));
		assertTrue(Phone.shows(minglet.getName() + "!"));
		assertEquals(1, book.numberOfDevices());
		MingleNode node = book.deviceAt(0);
		assertEquals("00AA00BB00CC", node.getAddress());
		assertEquals("Alice", node.getName());
		assertTrue(node.getLastSeen() >= before && node.getLastSeen() <= System.currentTimeMillis());

		MonologueWidget message = (MonologueWidget) Phone.get(field, "monologueBox");
		for (int i = 0; i < 5 && message.isActive(); i++)
			Phone.press(Canvas.FIRE);
		// The one-second gap makes the second mingle's millisecond timestamp strictly later than
		// the first's.
		Thread.sleep(1000);
		pickMingletAction(0);
		Phone.clear();
		// Up to three FIREs, each followed by a wait of up to a second for the last-seen message.
		for (int i = 0; i < 3 && !Phone.shows("Last seen ", 1000); i++)
			Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows("ago!"));
		// The entry for that address is updated, not added again.
		assertEquals(1, book.numberOfDevices());
		assertTrue(book.deviceAt(0).getLastSeen() > node.getLastSeen());
	}

	@Test
	public void infoShowsTheIdCardOfThePickedMinglet() throws Exception {
		Actor minglet = mingletTouchingPlayer("00AA00BB00CD", "Bob");

		Phone.clear();
		pickMingletAction(1);
		assertTrue(Phone.shows("Name: " + minglet.getName()));
		assertTrue(Phone.shows("Owner: Bob"));
		// Never, because this address is not yet in the book.
		assertTrue(Phone.shows("Last seen: Never"));

		Phone.press(Canvas.FIRE);
		Phone.clear();
		assertFalse(Phone.shows("Name: ", 500));
	}

	@Test
	public void browsePagesThroughTheBook() throws Exception {
		Phone.clear();
		// No minglet touches the player here, so FIRE, RIGHT, FIRE picks Browse from the main
		// menu.
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows("Your Mingle book is empty!"));
		Phone.press(Canvas.FIRE);

		MingleTracker book = (MingleTracker) Phone.get(game, "tracker");
		// Written straight into the book; Browse shows them in the order they were added, Ann
		// first.
		book.doMingle(Utils.makeActor("00AA00BB00C1", "Ann", 1000));
		book.doMingle(Utils.makeActor("00AA00BB00C2", "Ben", 2000));
		Phone.clear();
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.shows("Owner: Ann"));
		Phone.clear();
		Phone.press(Canvas.RIGHT);
		assertTrue(Phone.shows("Name: " + Utils.makeName(Utils.hexToDecimal("00AA00BB00C2"))));
		assertTrue(Phone.shows("Owner: Ben"));
		Phone.press(Canvas.LEFT);
		Phone.clear();
		assertTrue(Phone.shows("Owner: Ann"));
	}

	@Test
	public void aNewTrackerReadsTheBookBack() {
		// Cy's address comes twice, so the third doMingle overwrites that record instead of adding
		// one, and the new tracker finds two records, with Cy's at 3000.
		MingleTracker book = new MingleTracker();
		book.doMingle(Utils.makeActor("00AA00BB00C3", "Cy", 1000));
		book.doMingle(Utils.makeActor("00AA00BB00C4", "Di", 2000));
		book.doMingle(Utils.makeActor("00AA00BB00C3", "Cy2", 3000));

		MingleTracker again = new MingleTracker();
		assertEquals(2, again.numberOfDevices());
		assertTrue(again.know("00AA00BB00C3"));
		assertEquals(3000, again.getRawLastSeenTime("00AA00BB00C3"));
		assertEquals(2000, again.getRawLastSeenTime("00AA00BB00C4"));
		assertFalse(again.know("00AA00BB00C5"));
		try {
			again.getRawLastSeenTime("00AA00BB00C5");
			fail("an address not in the book has no last-seen time");
		} catch (IllegalArgumentException expected) {
		}
	}
}
