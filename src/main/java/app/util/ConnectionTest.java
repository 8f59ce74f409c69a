package app.util;

import app.structure.Peer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * A class for check the availability to connect to a peer on a status port.
 * </p>
 */
public class ConnectionTest {
	private Log log = LogFactory.getLog(ConnectionTest.class);
	
	/** How long (in ms) to wait for connection. */
	private final int timeout = 30000;
	
	/** Peer to use in testing. */
	private Peer peerToTest;
	
	/**
	 * Constructor.
	 * 
	 * @param peerToTest 	Peer apart of connection test.
	 */
	public ConnectionTest(Peer peerToTest) {
		this.peerToTest = peerToTest;
	}
	
	/**
	 * Tests the connection between $this machine and a peer machine.
	 * 
	 * @return An {@code InetAddress} peer was connected to, null if not connected.
	 */
	public InetAddress testConnection() {
		// Tries addresses in order and returns the first that accepts a connection on the status
		// port; null if none does or the list is empty.
		for (Iterator<InetAddress> iter = peerToTest.getAvailableIP().iterator(); iter.hasNext(); ) {
			Socket sock = new Socket();
			try {
				InetAddress address = iter.next();
				System.out.println("Address: " + address.toString());
				// Each attempt may block up to 30000 ms, so three unreachable addresses cost up to
				// 90 seconds.
				sock.connect(new InetSocketAddress(address, peerToTest.getStatusPort()), timeout);
				sock.close();
				return address;
			} catch (Exception e) {
				log.error("Exception", e);
			}
		}
		return null;
	}
}
