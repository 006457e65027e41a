/*
 * Pairs a Bluetooth address, upper-cased by BTHandler, with its friendly name.
 */
package org.garnenor.bluetooth;

public class Device
{
	private String ID;
	private String name;
	  
	public Device(String ID, String name)
	{
		this.ID 	= ID;
		this.name	= name;
	}
	
	public String getName() { return this.name; }
	
	public String getID() { return this.ID; }

}
