/*
 * Stand-in for the other phones nearby, devices this machine lacks. It starts BlueCove's emulator
 * server (com.intel.bluetooth.emu.EmuServer) on loopback and keeps one discoverable emulated phone
 * up for each Bluetooth address it is given, each on its own BlueCove stack. The phones' names are
 * the ones the emulator gives them. A game started with -Dbluecove.stack=emulator finds them when
 * it scans. It runs until it is killed.
 *
 * Usage: java -cp CLASSPATH stubs/NearbyPhones.java ADDRESS...   (12 hex digits each)
 * The server's port is bluecove.emu.rmiRegistryPort, 8090 by default.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;

public class NearbyPhones {

	public static void main(String[] args) throws Exception {
		// The server and the phones' stacks talk RMI over loopback only.
		System.setProperty("java.rmi.server.hostname", "localhost");
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}

			public ServerSocket createServerSocket(int port) throws IOException {
				return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}
		});
		EmuServer.main(new String[0]);

		for (String address : args) {
			Thread phone = new Thread(() -> {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
					BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
					LocalDevice phoneDevice = LocalDevice.getLocalDevice();
					phoneDevice.setDiscoverable(DiscoveryAgent.GIAC);
					System.out.println("Phone up: " + phoneDevice.getBluetoothAddress() + " " + phoneDevice.getFriendlyName());
				} catch (Exception e) {
					System.err.println("Phone " + address + " failed: " + e);
				}
			});
			phone.start();
			phone.join();
		}

		Thread.currentThread().join();
	}
}
