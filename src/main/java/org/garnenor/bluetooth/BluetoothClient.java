/*
 * Receives a Vector of Device results; BTHandler passes null on failure or cancellation.
 */
package org.garnenor.bluetooth;

import java.util.Vector;

/**
 * Something that can receive a list of discovered bluetooth devices from an
 * asynchronous search routine.
 */
public interface BluetoothClient
{
	public void receiveDeviceList(Vector deviceList);
}
