package app.status;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.structure.SessionTracker;
import app.util.FileOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Elects a new root: each peer draws a candidate id and votes with it; the peer whose id is the
 * highest of all becomes root and restructures the tree.
 */
public class RootElection extends Thread {
	/**
	 * Seconds between drawing the candidate id and voting with it, so that the other peers, whose
	 * timeouts end at about the same time, have drawn theirs before the vote comes: a vote that
	 * comes earlier is overwritten by their own draw.
	 */
	static final int VOTE_DELAY = 2;
	/** Seconds the votes are waited for. */
	static final int VOTING_TIME = 5;

	private Log log = LogFactory.getLog(RootElection.class);
	private String electionType;
	private volatile boolean stopped = false;
	private String lastTree;

	public void setElectionType(String electionType) {
		this.electionType = electionType;
	}

	public void run() {
		SessionTracker tracker = SessionTracker.getInstance();
		int candidateId = tracker.setAndGetGeneratedSID();
		log.info(electionType + ": candidate id " + candidateId);

		waitFor(VOTE_DELAY);
		if (stopped) {
			return;
		}
		StatusManager.getInstance().broadcast(new Message("BROADCAST",
				AppConfig.getInstance().getId(), "VOTE", Integer.toString(candidateId)));

		waitFor(VOTING_TIME);
		if (!stopped && tracker.getSID() == candidateId) {
			log.info("Election won");
			FileOutput.getInstance().logToFile("structure.log", "Election won: " + candidateId);
			StatusManager.getInstance().setMeAsRoot();
			restructure();
		}
	}

	private void waitFor(int seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException ie) {
			// stopped
		}
	}

	public void stopEvent() {
		stopped = true;
		interrupt();
	}

	public void storeCandidateId(int candidateId) {
		SessionTracker.getInstance().compareAndSet(candidateId);
	}

	/**
	 * On the root: builds the new tree from the status table, applies it here, then sends it to
	 * all as RESTRUCTURE (root|node|parent|node|parent...). It is applied here first because
	 * CommsManager.restructure holds the comms for some seconds, and the peers' joins that follow
	 * the broadcast must find this peer free. A tree that is the same as the last one sent here is
	 * not sent again: a second RESTRUCTURE would make the peers join twice.
	 */
	public void restructure() {
		final StatusManager statusManager = StatusManager.getInstance();
		Peer root = AppConfig.getInstance().getMe();

		// most stable first
		List<Peer> nodes = new ArrayList<Peer>(statusManager.getPeers());
		nodes.remove(root);
		Collections.sort(nodes, new Comparator<Peer>() {
			public int compare(Peer a, Peer b) {
				return Double.compare(statusManager.getActiveStability(b.getId()),
						statusManager.getActiveStability(a.getId()));
			}
		});

		// each takes the placed peer with the lowest known latency to it, else the root
		List<Peer> placed = new ArrayList<Peer>();
		placed.add(root);
		StringBuffer tree = new StringBuffer(root.toString());
		StringBuffer treeIds = new StringBuffer(root.getId());
		for (Peer node : nodes) {
			Peer parent = root;
			double lowest = Double.MAX_VALUE;
			for (Peer candidate : placed) {
				double latency = statusManager.getLatency(node.getId(), candidate.getId());
				if (latency < lowest) {
					lowest = latency;
					parent = candidate;
				}
			}
			tree.append("|" + node + "|" + parent);
			treeIds.append("|" + node.getId() + "|" + parent.getId());
			placed.add(node);
		}

		log.info("Restructure: " + tree);
		FileOutput.getInstance().logToFile("structure.log", "Restructure: " + tree);
		Message msg = new Message("BROADCAST", root.getId(), "RESTRUCTURE", tree.toString());
		CommsManager.getInstance().restructure(msg);
		if (!treeIds.toString().equals(lastTree)) {
			statusManager.broadcast(msg);
			lastTree = treeIds.toString();
		}
	}
}
