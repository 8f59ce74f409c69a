package app.status;

import app.comms.CommsManager;
import app.util.FileOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Waits for a restructure after a peer has gone; when none comes in time, starts an election.
 */
public class ElectionTimeout extends Thread {
	/** Seconds to wait for the root's restructure. */
	static final int TIMEOUT = 15;

	private Log log = LogFactory.getLog(ElectionTimeout.class);
	private volatile boolean stopped = false;

	public void run() {
		try {
			Thread.sleep(TIMEOUT * 1000L);
		} catch (InterruptedException ie) {
			// stopped
		}
		if (!stopped) {
			log.info("No restructure came: start election");
			FileOutput.getInstance().logToFile("structure.log", "Election timeout: start election");
			CommsManager.getInstance().startElection("ELECTION_TIMEOUT");
		}
	}

	public void stopEvent() {
		stopped = true;
		interrupt();
	}
}
