package org.garnenor.jmingle;

/**
 * One entry of the Mingle book: a device's address, its owner's name and when it was last
 * mingled with.
 */
public class MingleNode {
	private String	address;
	private String	name;
	private long	lastSeen;

	public MingleNode(String address, String name, long lastSeen) {
		this.address = address;
		this.name = name;
		this.lastSeen = lastSeen;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public long getLastSeen() {
		return lastSeen;
	}
}
