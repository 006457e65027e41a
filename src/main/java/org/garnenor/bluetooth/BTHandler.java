/*
 * Runs a JSR-82 Bluetooth device inquiry and hands the result to a BluetoothClient asynchronously.
 * doNewSearch clears the candidate list, remembers the client and starts a general inquiry with
 * this object as the listener. deviceDiscovered then collects unique remote devices, and
 * inquiryCompleted turns them into Device address/name pairs and delivers them, or delivers null
 * on error or cancellation. The antennaBusy flag tracks whether an inquiry started here is still
 * running, and stopScan cancels it.
 */
package org.garnenor.bluetooth;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BTHandler implements DiscoveryListener
{
	
	// Bluetooth objects
    private static DiscoveryAgent 				agent;
    private static LocalDevice    				me;
    
    // A resizing array to keep track of the devices as they are discovered.    
	private Vector 								devicesToScan	= new Vector();

	// Controls access to BT antenna.
	private boolean								antennaBusy 	= false;	
	
	// Reference to the helper class.
	private BluetoothClient						client;
 
	public BTHandler()
	{
		try
		{
			// If this throws, both fields keep their previous values (null on first use), and
			// isInitialized then returns false.
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			me = LocalDevice.getLocalDevice();		
		}
		catch(BluetoothStateException ex)
		{
			System.err.println(ex);
		}	
	}	 

	/**
	 * Will be called once for each discovered device.
	 */
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass dc)
	{
	 	// Only add the device if it hasn't been discovered yet.
		if (!devicesToScan.contains(btDevice))
			devicesToScan.addElement(btDevice);
	}

	/**
	 * Will be called exactly once at the end of the device inquiry.
	 */
	public void inquiryCompleted(int discType)
	{
		Vector listToReturn		= null;
		String	address			= null;
		String	name			= null;
		switch (discType)
		{
			// Handles INQUIRY_COMPLETED and any code other than error or terminated.
			default:
				listToReturn	= new Vector();
				for (int i = 0; i < devicesToScan.size(); i++)
				{
					RemoteDevice remoteDevice = (RemoteDevice) devicesToScan.elementAt(i);				
					address = remoteDevice.getBluetoothAddress().toUpperCase();
					try
					{
						// false lets the stack return a cached name; a device whose name can't be
						// read is left out of the list rather than sent with a null name.
						name = remoteDevice.getFriendlyName(false);
					} catch (IOException e)
					{
						continue;
					}
					
					listToReturn.addElement(new Device(address, name));
				}
				// Cleared before the callback so the next search starts from an empty list, and
				// the client never shares this Vector.
				devicesToScan.removeAllElements();
				antennaBusy = false;
				if (client != null) client.receiveDeviceList(listToReturn);
				break;
			case DiscoveryListener.INQUIRY_ERROR:
				devicesToScan.removeAllElements();
				antennaBusy		= false;
				if (client != null) client.receiveDeviceList(null);
				break;
			case DiscoveryListener.INQUIRY_TERMINATED:				
				devicesToScan.removeAllElements();
				antennaBusy		= false;
				if (client != null) client.receiveDeviceList(null);
				break;				
		}
	}

	/**
	 * Will be called when service discovery is complete
	 * @param servRecord an array of ServiceRecords.  See the Bluetooth JSR 82
	 * documentation for more information.
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
    // This isn't really relavent to Jmingle.  It would be handy if we were
    // searching for particular vendor id's though.
	}

	/**
	 * Will be called once for the bluetooth service discovery.
	 * @param respCode will return a response code (extrapolate error messages
	 * from the constants in the <code>DiscoveryListener</code> class.)
   * This isn't really relavent to Jmingle either
	 */
	public void serviceSearchCompleted(int transID, int respCode) {}

	
	
	public void doNewSearch(BluetoothClient client)
	{
		devicesToScan.removeAllElements();
		this.client		= client;
		try
		{			
			// startInquiry returns true only if the inquiry actually started, so the flag stays
			// false when the stack declines; completion or cancellation later resets it in
			// inquiryCompleted.
			antennaBusy = agent.startInquiry(DiscoveryAgent.GIAC, this);
		} 
		catch (Exception ex)
		{
			System.err.println(ex);
			this.client.receiveDeviceList(null);
		}
	}

	public void stopScan()
	{
		if (antennaBusy)
		{
			// cancelInquiry is issued whether or not the flag is set, so an inquiry is cancelled
			// even if the flag was never raised; the flag is then always false, so the 100 ms
			// pause below always runs.
			agent.cancelInquiry(this);
			antennaBusy = false;
		}
		else
		{
			agent.cancelInquiry(this);
		}

		if (!antennaBusy)
		{
			try	{ Thread.sleep(100);} catch(Exception ex){}
		}				
	}

	public boolean antennaIsBusy() { return antennaBusy; }

	public boolean isInitialized() { return (agent != null && me != null); }

}
