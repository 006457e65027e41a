package org.garnenor.jmingle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Mingle book: every minglet mingled with, kept in a record store so that it lasts from one
 * run of the game to the next. Each record holds one MingleNode.
 */
public class MingleTracker {
	private static final String	STORE_NAME	= "MingleBook";

	private Vector				nodes		= new Vector();
	// Record id of each node, at the same index as in nodes.
	private Vector				recordIds	= new Vector();

	public MingleTracker() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));

				nodes.addElement(new MingleNode(in.readUTF(), in.readUTF(), in.readLong()));
				recordIds.addElement(new Integer(id));
			}

			records.destroy();
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	public boolean know(String address) {
		return indexOf(address) >= 0;
	}

	/**
	 * Throws IllegalArgumentException for an address the book does not hold.
	 */
	public long getRawLastSeenTime(String address) {
		int index = indexOf(address);

		if (index < 0)
			throw new IllegalArgumentException("Not in the Mingle book: " + address);

		return deviceAt(index).getLastSeen();
	}

	public String getLastSeenTime(Actor actor) {
		return Utils.friendlyTimeDiffNow(getRawLastSeenTime(actor.getAddress()));
	}

	/**
	 * Records the actor's address, owner and last-seen time, replacing any entry for its address.
	 */
	public void doMingle(Actor actor) {
		MingleNode node = new MingleNode(actor.getAddress(), actor.getOwner(), actor.getLastSeen());
		int index = indexOf(node.getAddress());

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(node.getAddress());
			out.writeUTF(node.getName() == null ? "" : node.getName());
			out.writeLong(node.getLastSeen());
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);

			if (index < 0) {
				recordIds.addElement(new Integer(store.addRecord(data, 0, data.length)));
				nodes.addElement(node);
			} else {
				store.setRecord(((Integer) recordIds.elementAt(index)).intValue(), data, 0, data.length);
				nodes.setElementAt(node, index);
			}

			store.closeRecordStore();
		} catch (RecordStoreException e) {
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	public int numberOfDevices() {
		return nodes.size();
	}

	public MingleNode deviceAt(int index) {
		return (MingleNode) nodes.elementAt(index);
	}

	private int indexOf(String address) {
		for (int i = 0; i < nodes.size(); i++) {
			if (deviceAt(i).getAddress().equals(address))
				return i;
		}

		return -1;
	}
}
