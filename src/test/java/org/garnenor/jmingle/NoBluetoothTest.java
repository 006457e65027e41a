/*
 * Checks that with BlueCove's emulator stack pointed at a port nothing listens on, the game still
 * reaches the field and a scan ends at once with no minglets.
 */
package org.garnenor.jmingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** BlueCove's emulated stack chosen, and no emulator server to reach. */
public class NoBluetoothTest {
	@Test
	public void theGameStartsAndAScanFindsNobody() throws Exception {
		// Binding port 0 and closing the socket yields a port that is free, so no RMI registry
		// answers there.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(closed.getLocalPort()));

		JMingle game = Phone.start();
		assertTrue(Phone.current() instanceof TutorialScreen);
		Field field = Phone.toField(game);

		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.clear();
		assertFalse(Phone.shows("Searching...", 1000));
		assertFalse(((Boolean) Phone.get(field, "searching")).booleanValue());
		assertEquals(0, ((Vector) Phone.get(field, "inhabitants")).size());
	}
}
