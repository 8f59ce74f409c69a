/*
 * Accepts TCP connections on the comm port in its own thread and keeps a RcvChannel for each
 * accepted socket in a synchronized list. stopListening closes the socket, which ends the accept
 * loop, and removeDeadListener prunes channels that are no longer alive.
 */
package app.comms;

import app.util.FileOutput;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This thread accepts connections on the comm port; each one becomes a RcvChannel.
 */
public class RcvListener extends Thread {
	private Log log = LogFactory.getLog(RcvListener.class);

	private ServerSocket server;
	private List<RcvChannel> channels = Collections.synchronizedList(new LinkedList<RcvChannel>());

	public RcvListener(int port) {
		try {
			this.server = new ServerSocket();
			// Set before bind so the port can be bound again soon after an earlier socket on it
			// has closed. If the bind fails, the thread is never started.
			this.server.setReuseAddress(true);
			this.server.bind(new InetSocketAddress(port));
			this.start();
		} catch (IOException ioe) {
			log.error("Cannot listen on port " + port, ioe);
		}
	}

	public void run() {
		log.info("RcvListener STARTS on port " + this.server.getLocalPort());
		FileOutput.getInstance().logToFile("structure.log",
				"RcvListener STARTS on port " + this.server.getLocalPort());
		while (!this.server.isClosed()) {
			try {
				this.channels.add(new RcvChannel(this.server.accept()));
			} catch (IOException ioe) {
				// A close from stopListening makes accept throw. That case goes unlogged, and the
				// loop then ends.
				if (!this.server.isClosed()) {
					log.error("IOException", ioe);
				}
			}
		}
		log.info("RcvListener ENDS");
	}

	public void stopListening() {
		try {
			if (this.server != null) {
				this.server.close();
			}
		} catch (IOException ioe) {
			log.error("IOException", ioe);
		}
	}

	/**
	 * Drops the channels whose thread has ended.
	 */
	public void removeDeadListener() {
		// Iterating a synchronized list needs its lock held, or a concurrent add from run could
		// break the iterator.
		synchronized (this.channels) {
			Iterator<RcvChannel> iter = this.channels.iterator();
			while (iter.hasNext()) {
				if (!iter.next().isAlive()) {
					iter.remove();
				}
			}
		}
	}
}
