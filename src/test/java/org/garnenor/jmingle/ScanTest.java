/*
 * Scans for real over BlueCove's emulator, with three phones of fixed addresses set up once for
 * the class, and checks the minglets the scan places; a second test cancels a scan with FIRE.
 */
package org.garnenor.jmingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.garnenor.bluetooth.Device;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Scan and its cancelling, over BlueCove's emulator with three emulated phones nearby. */
public class ScanTest {
	private static final String[]	ADDRESSES	= { "0019A1B2C3D4", "00E0F1A2B3C4", "0026C5D6E7F8" };
	private static final String[]	names		= new String[ADDRESSES.length];

	private JMingle					game;
	private Field					field;

	@BeforeClass
	public static void phonesNearby() throws Exception {
		Phone.bluetooth();
		for (int i = 0; i < ADDRESSES.length; i++)
			names[i] = Phone.phoneNearby(ADDRESSES[i]);
	}

	@Before
	public void start() {
		game = Phone.start();
		field = Phone.toField(game);
	}

	private boolean searching() {
		return ((Boolean) Phone.get(field, "searching")).booleanValue();
	}

	/**
	 * Clears the drawn strings; FIRE then opens the main menu and FIRE picks its first item, Scan.
	 */
	private void scan() throws InterruptedException {
		Phone.clear();
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void scanPutsOneMingletOnTheFieldPerPhone() throws Exception {
		MingleTracker book = (MingleTracker) Phone.get(game, "tracker");
		// The second address goes into the book first with lastSeen 1234, so its minglet must
		// carry that time while the others have -1.
		book.doMingle(Utils.makeActor(ADDRESSES[1], "before", 1234));

		scan();
		assertTrue(Phone.shows("Searching..."));
		// Waits up to ten seconds for the search to end.
		for (int i = 0; i < 100 && searching(); i++)
			Thread.sleep(100);
		assertFalse(searching());

		Vector inhabitants = (Vector) Phone.get(field, "inhabitants");
		assertEquals(ADDRESSES.length, inhabitants.size());
		int right = ((Integer) Phone.get(field, "BOUNDARY_RIGHT")).intValue();
		Actor player = (Actor) Phone.get(field, "player");
		// The field must be at least two player widths wide for each minglet.
		assertTrue(right >= 2 * ADDRESSES.length * player.getWidth());
		for (int i = 0; i < ADDRESSES.length; i++) {
			Actor minglet = null;
			for (int k = 0; k < inhabitants.size(); k++)
				if (((Actor) inhabitants.elementAt(k)).getAddress().equals(ADDRESSES[i]))
					minglet = (Actor) inhabitants.elementAt(k);
			assertEquals(Utils.makeName(Utils.hexToDecimal(ADDRESSES[i])), minglet.getName());
			assertEquals(names[i], minglet.getOwner());
			// The phone already in the book keeps its last-seen time.
			assertEquals(i == 1 ? 1234 : -1, minglet.getLastSeen());
			assertTrue(minglet.getX() > 0 && minglet.getX() < right);
		}
	}

	@Test
	public void fireWhileSearchingCancelsAndLeavesTheField() throws Exception {
		// A minglet from an earlier list is placed first, so that the test can check that the
		// cancelled scan leaves it untouched.
		Vector earlier = new Vector();
		earlier.addElement(new Device("00AA00BB00CC", "Alice"));
		field.receiveDeviceList(earlier);
		Actor minglet = (Actor) ((Vector) Phone.get(field, "inhabitants")).elementAt(0);
		// Beside the player and not touching it, so that FIRE opens the main menu.
		Actor player = (Actor) Phone.get(field, "player");
		minglet.setPosition(player.getX() + 2 * player.getWidth(), player.getY());
		Phone.sleep(200);

		scan();
		assertTrue(searching());
		// FIRE while searching stops the search at once.
		Phone.press(Canvas.FIRE);
		assertFalse(searching());
		// Past the inquiry's time: nothing more comes of it.
		Thread.sleep(3000);
		Vector inhabitants = (Vector) Phone.get(field, "inhabitants");
		assertEquals(1, inhabitants.size());
		assertSame(minglet, inhabitants.elementAt(0));
	}
}
