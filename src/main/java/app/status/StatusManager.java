package app.status;

import app.comms.CommsManager;
import app.comms.SendChannel;
import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.structure.StabRecord;
import app.util.FileOutput;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The table of known peers, their links, stability records and workloads, and the status
 * channel through which peers exchange them. Each status connection carries one framed Message;
 * PEER_INFO and STAB_MAP_INFO are answered on the same connection.
 *
 * No network call or CommsManager call is made while this object's lock is held.
 */
public class StatusManager {
	/** Seconds between two latency measures of the same peer. */
	static final int LATENCY_PERIOD = 30;

	private static StatusManager manager;
	private Log log = LogFactory.getLog(StatusManager.class);

	private Peer me;
	private Peer root;
	private Map<String, Peer> peers = new LinkedHashMap<String, Peer>();
	private Map<String, PeerLink> links = new LinkedHashMap<String, PeerLink>();
	private Map<String, StabRecord> stabMap = new LinkedHashMap<String, StabRecord>();
	private Set<String> joinNoted = new HashSet<String>();
	private Map<String, Integer> workload = new HashMap<String, Integer>();
	private long startTime = System.currentTimeMillis();
	private Map<String, LatencyThread> latThreads = new HashMap<String, LatencyThread>();

	private StatusManager() {
		me = AppConfig.getInstance().getMe();
		peers.put(me.getId(), me);
		listen(me.getStatusPort());
	}

	public static synchronized StatusManager getInstance() {
		if (manager == null) {
			manager = new StatusManager();
		}

		return manager;
	}

	public synchronized void setRoot(Peer root) {
		this.root = root;
		FileOutput.getInstance().logToFile("status.log", "Root: " + root.getId());
	}

	public void setMeAsRoot() {
		setRoot(me);
	}

	public synchronized boolean isRoot() {
		return isRoot(me.getId());
	}

	public synchronized boolean isRoot(String id) {
		return root != null && root.getId().equals(id);
	}

	/**
	 * Adds a peer to the table; this peer's own entry stays the one of AppConfig.
	 */
	public synchronized void addPeer(Peer peer, String caller) {
		if (!peer.getId().equals(me.getId())) {
			peers.put(peer.getId(), peer);
		}
		FileOutput.getInstance().logToFile("status.log", caller + " - add peer: " + peer);
	}

	/**
	 * @return the known peers, this one included
	 */
	public synchronized Collection<Peer> getPeers() {
		return new ArrayList<Peer>(peers.values());
	}

	/**
	 * Forgets a peer that has gone: its entry, its links, its latency thread and its place as
	 * root; its stability session ends.
	 */
	public void removeAssociationOnPeer(String id) {
		synchronized (this) {
			peers.remove(id);
			Iterator<PeerLink> iter = links.values().iterator();
			while (iter.hasNext()) {
				PeerLink link = iter.next();
				if (link.getSourceId().equals(id) || link.getDestId().equals(id)) {
					iter.remove();
				}
			}
			if (joinNoted.remove(id)) {
				stabMap.get(id).leave();
			}
			if (isRoot(id)) {
				root = null;
			}
			FileOutput.getInstance().logToFile("status.log", "remove peer: " + id);
		}
		removeLatMeasureThread(id);
		displayStabMap("removeAssociationOnPeer");
	}

	public synchronized void addPeerLink(PeerLink link) {
		links.put(link.getSourceId() + "," + link.getDestId(), link);
	}

	public void addPeerLink(String sourceId, String destId, double cost, double latency) {
		addPeerLink(new PeerLink(sourceId, destId, cost, latency));
	}

	public synchronized void removePeerLink(String sourceId, String destId) {
		links.remove(sourceId + "," + destId);
	}

	/**
	 * @return the lowest latency known between the two peers, in either direction, or
	 * Double.MAX_VALUE when no link between them is known
	 */
	synchronized double getLatency(String id, String otherId) {
		double latency = Double.MAX_VALUE;
		PeerLink[] known = { links.get(id + "," + otherId), links.get(otherId + "," + id) };
		for (PeerLink link : known) {
			if (link != null && link.getLatency() < latency) {
				latency = link.getLatency();
			}
		}
		return latency;
	}

	public synchronized void noteTimeJoined(String id) {
		StabRecord record = stabMap.get(id);
		if (record == null) {
			record = new StabRecord(0);
			stabMap.put(id, record);
		}
		record.noteTimeJoined();
		joinNoted.add(id);
	}

	/**
	 * Reconstructs the records of the peers whose join this peer noted.
	 */
	public synchronized void timeResetExistingPeers() {
		for (String id : joinNoted) {
			stabMap.get(id).reconstruct();
		}
	}

	/**
	 * @return the active stability of the peer; a peer without a record has the initial one
	 */
	synchronized double getActiveStability(String id) {
		StabRecord record = stabMap.get(id);
		return (record == null ? new StabRecord(0) : record).getActiveStability();
	}

	public synchronized void displayStabMap(String caller) {
		StringBuffer buffer = new StringBuffer(caller + " - stability map:");
		for (String id : stabMap.keySet()) {
			buffer.append("\n\t" + id + ": " + stabMap.get(id));
		}
		FileOutput.getInstance().logToFile("stability.log", buffer.toString());
	}

	public synchronized void incrementWorkload(String id) {
		Integer count = workload.get(id);
		workload.put(id, count == null ? 1 : count + 1);
	}

	/**
	 * Sets each known peer's workload rate to its message count per second since start.
	 */
	public synchronized void calWorkload(String caller) {
		double seconds = Math.max(1, (System.currentTimeMillis() - startTime) / 1000.0);
		StringBuffer buffer = new StringBuffer(caller + " - workload:");
		for (Peer peer : peers.values()) {
			Integer count = workload.get(peer.getId());
			peer.setWorkloadRate((count == null ? 0 : count) / seconds);
			buffer.append("\n\t" + peer.getId() + ": " + peer.getWorkloadRate());
		}
		FileOutput.getInstance().logToFile("workload.log", buffer.toString());
	}

	public void addLatMeasureThread(Peer peer) {
		LatencyThread thread = new LatencyThread(peer);
		LatencyThread old;
		synchronized (this) {
			old = latThreads.put(peer.getId(), thread);
		}
		if (old != null) {
			old.stopEvent();
		}
		thread.start();
	}

	public void removeLatMeasureThread(String id) {
		LatencyThread thread;
		synchronized (this) {
			thread = latThreads.remove(id);
		}
		if (thread != null) {
			thread.stopEvent();
		}
	}

	/**
	 * Measures now every link in the table that starts at this peer.
	 */
	public void measureLatency() {
		List<Peer> targets = new ArrayList<Peer>();
		synchronized (this) {
			for (PeerLink link : links.values()) {
				Peer peer = peers.get(link.getDestId());
				if (link.getSourceId().equals(me.getId()) && peer != null) {
					targets.add(peer);
				}
			}
		}
		for (Peer peer : targets) {
			sendLatency(peer);
		}
	}

	/**
	 * Measures the time to connect to the peer's status port (-1 when it can't be reached), keeps
	 * the link in the table and sends it to all as UPDATE_PEER_LINK.
	 */
	private void sendLatency(Peer peer) {
		double latency = -1;
		long start = System.nanoTime();
		try {
			Socket sock = new Socket(addressOf(peer), peer.getStatusPort());
			latency = (System.nanoTime() - start) / 1000000.0;
			sock.close();
		} catch (IOException ioe) {
			log.warn("Latency: cannot reach " + peer.getId(), ioe);
		}

		PeerLink link = new PeerLink(me.getId(), peer.getId(), peer.getWorkloadRate(), latency);
		if (latency < 0) {
			removePeerLink(me.getId(), peer.getId());
		} else {
			addPeerLink(link);
		}
		CommsManager.getInstance().sourceForward(
				new Message("FORWARD_UP", me.getId(), "UPDATE_PEER_LINK", link.toString()), true);
	}

	private InetAddress addressOf(Peer peer) {
		InetAddress address = peer.getAddressToUse();
		return address != null ? address : peer.getAvailableIP().get(0);
	}

	/**
	 * Sends the message to the status port of every other known peer; one that can't be reached
	 * is skipped.
	 */
	public void broadcast(Message msg) {
		for (Peer peer : getPeers()) {
			if (peer.getId().equals(me.getId())) {
				continue;
			}
			try {
				SendChannel channel = new SendChannel(addressOf(peer), peer.getStatusPort());
				channel.put(msg.toString());
				channel.shutdownNow();
				FileOutput.getInstance().logToFile("status.log",
						"Broadcast to " + peer.getId() + ": " + msg);
			} catch (IOException ioe) {
				log.warn("Broadcast: cannot reach " + peer.getId(), ioe);
				FileOutput.getInstance().logToFile("status.log",
						"Broadcast: cannot reach " + peer.getId() + ": " + msg);
			}
		}
	}

	/**
	 * Takes in the root and the peers known at that status port.
	 */
	public void getPeerInfo(InetAddress address, int statusPort) {
		String answer = ask(address, statusPort, "PEER_INFO");
		if (answer == null) {
			return;
		}

		String[] texts = answer.split("\\|");
		if (texts[0].length() > 0) {
			setRoot(Peer.createPeer(texts[0]));
		}
		for (int i = 1; i < texts.length; i++) {
			addPeer(Peer.createPeer(texts[i]), "getPeerInfo");
		}
	}

	/**
	 * Takes in the stability records known at that status port, keeping those known here.
	 */
	public void getStabMapInfo(InetAddress address, int statusPort) {
		String answer = ask(address, statusPort, "STAB_MAP_INFO");
		if (answer == null) {
			return;
		}

		synchronized (this) {
			StringTokenizer tokens = new StringTokenizer(answer, "|");
			while (tokens.hasMoreTokens()) {
				String[] entry = tokens.nextToken().split("~");
				String[] fields = entry[1].split(",");
				if (!stabMap.containsKey(entry[0])) {
					stabMap.put(entry[0], new StabRecord(Double.parseDouble(fields[0]),
							Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
				}
			}
		}
		displayStabMap("getStabMapInfo");
	}

	private synchronized String peerInfo() {
		StringBuffer buffer = new StringBuffer(root == null ? "" : root.toString());
		for (Peer peer : peers.values()) {
			buffer.append("|" + peer);
		}
		return buffer.toString();
	}

	private synchronized String stabMapInfo() {
		StringBuffer buffer = new StringBuffer();
		for (String id : stabMap.keySet()) {
			buffer.append(id + "~" + stabMap.get(id) + "|");
		}
		return buffer.toString();
	}

	private String ask(InetAddress address, int statusPort, String msgType) {
		try {
			Socket sock = new Socket(address, statusPort);
			try {
				SendChannel.write(sock.getOutputStream(),
						new Message("NO_FORWARD", me.getId(), msgType, "").toString());
				return readFrame(sock);
			} finally {
				sock.close();
			}
		} catch (IOException ioe) {
			log.error(msgType + ": cannot ask " + address + ":" + statusPort, ioe);
			return null;
		}
	}

	/**
	 * @return the framed text, or null when the connection ends before a frame starts
	 */
	private static String readFrame(Socket sock) throws IOException {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		int size;
		try {
			size = in.readInt();
		} catch (EOFException eofe) {
			return null;
		}
		byte[] data = new byte[size];
		in.readFully(data);
		return new String(data, Charset.forName("UTF-8"));
	}

	private void listen(int statusPort) {
		final ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(statusPort));
		} catch (IOException ioe) {
			log.error("Cannot listen on status port " + statusPort, ioe);
			return;
		}

		new Thread("StatusListener") {
			public void run() {
				while (true) {
					try {
						final Socket sock = server.accept();
						new Thread() {
							public void run() {
								handle(sock);
							}
						}.start();
					} catch (IOException ioe) {
						log.error("Status listener ends", ioe);
						return;
					}
				}
			}
		}.start();
	}

	private void handle(Socket sock) {
		try {
			String data = readFrame(sock);
			Message msg = (data == null) ? null : Message.createMessage(data);
			if (msg == null) {
				return; // a connection test or latency probe
			}

			FileOutput.getInstance().logToFile("status.log", "Status rcved: " + msg);
			String msgType = msg.getMsgType();
			if (msgType.equals("PEER_INFO")) {
				SendChannel.write(sock.getOutputStream(), peerInfo());
			} else if (msgType.equals("STAB_MAP_INFO")) {
				SendChannel.write(sock.getOutputStream(), stabMapInfo());
			} else if (msgType.equals("NEW_PEER_LINKUP")) {
				String[] texts = msg.getMsg().split("\\|");
				addPeer(Peer.createPeer(texts[0]), "NEW_PEER_LINKUP");
				addPeerLink(PeerLink.createPeerLink(texts[1]));
			} else if (msgType.equals("RESTRUCTURE_REQUIRED")) {
				removeAssociationOnPeer(msg.getMsg());
				CommsManager.getInstance().restructureRequired(msg);
			} else if (msgType.equals("RESTRUCTURE")) {
				CommsManager.getInstance().restructure(msg);
			} else if (msgType.equals("VOTE")) {
				CommsManager.getInstance().vote(Integer.parseInt(msg.getMsg()));
			}
		} catch (IOException ioe) {
			log.error("Status channel: IOException", ioe);
		} finally {
			try {
				sock.close();
			} catch (IOException ioe) {
				log.error("IOException", ioe);
			}
		}
	}

	/**
	 * Measures the latency to one peer now and every LATENCY_PERIOD seconds until stopped.
	 */
	private class LatencyThread extends Thread {
		private Peer peer;
		private volatile boolean stopped = false;

		LatencyThread(Peer peer) {
			this.peer = peer;
		}

		public void run() {
			while (!stopped) {
				sendLatency(peer);
				try {
					Thread.sleep(LATENCY_PERIOD * 1000L);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}

		void stopEvent() {
			stopped = true;
			interrupt();
		}
	}
}
