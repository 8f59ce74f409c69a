/*
 * Keeps one node's links to at most one parent peer and any number of child peers, keyed by peer
 * id, with each entry holding the peer and its receive and send channels. addParent and
 * addChildren move a peer between the two roles by first dropping its old entry, then store a new
 * Relationship through put. The remove variants undo the role flag, parentId, the child counter
 * and the child-id set together with the map entry. Callers read outgoing channels through
 * getParentChannel and getChildrenChannel. Every public method synchronizes on the container, so
 * these fields and the map change under one lock.
 */
package app.structure;

import app.comms.RcvChannel;
import app.comms.SendChannel;
import app.util.FileOutput;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RelationshipContainer {

	private Log log = LogFactory.getLog(RelationshipContainer.class);

	/**
	 * Maps peer id to its relationship; every access happens inside a synchronized method of this
	 * container, so iterating the key set relies on the container lock, not the map's own.
	 */
	private Map<String, Relationship> rsMap = Collections
			.synchronizedMap(new HashMap<String, Relationship>());

	private boolean hasParent = false;

	/**
	 * Meant to equal the number of non-parent entries in rsMap; addChildren, both remove methods
	 * and clear keep it in step.
	 */
	private int noChildren = 0;

	private String parentId = "";

	/**
	 * Mirrors the ids of child entries so isChild can answer without scanning the map.
	 */
	private HashSet<String> childrenId = new HashSet<String>();
	

	/**
	 * Scans the entries for the one flagged as parent and returns its send channel, or null when
	 * no parent is set.
	 */
	public synchronized SendChannel getParentChannel() {
		if (hasParent()) {
			Iterator<String> keyIter = rsMap.keySet().iterator();
			while (keyIter.hasNext()) {
				Relationship rs = rsMap.get(keyIter.next());
				if (rs.isParent()) {
					return rs.getChannels().getSendChannel();
				}
			}
		}

		return null;
	}

	/**
	 * Returns a read-only snapshot of the children's send channels; it is empty when there are no
	 * children.
	 */
	public synchronized Set<SendChannel> getChildrenChannel() {
		Set<SendChannel> setToRet = new HashSet<SendChannel>();

		if (hasChildren()) {
			Iterator<String> keyIter = rsMap.keySet().iterator();
			while (keyIter.hasNext()) {
				Relationship rs = rsMap.get(keyIter.next());
				if (!rs.isParent()) {
					setToRet.add(rs.getChannels().getSendChannel());
				}
			}
		}

		return Collections.unmodifiableSet(setToRet);
	}

	public synchronized boolean addParent(Peer peer, RcvChannel rC,
			SendChannel sC) {
		// Only one parent is allowed; a second call returns false and leaves the current parent in
		// place, so removeParent must come first.
		if (hasParent) {
			log
					.warn("********************** addParent FAILS ***************************");
			return false;
		}

		if (isChild(peer.getId())) {
			// a child that becomes the parent stops being counted as a child
			remove(peer.getId());
		}

		hasParent = true;
		parentId = peer.getId();
		// hasParent is true here, so the stored relationship is flagged as parent.
		put(peer, rC, sC, hasParent);
		log.warn("Parent added ID: " + peer.getId() + ", rcv: "
				+ rC.getSenderPort() + ", send: " + sC.getMyPort());

		FileOutput.getInstance().logToFile(
				"structure.log",
				"Parent added ID: " + peer.getId() + ", rcv: "
						+ rC.getSenderPort() + ", send: " + sC.getMyPort());

		display();
		return true;
	}

	public synchronized void addChildren(Peer peer, RcvChannel rC,
			SendChannel sC) {
		String peerId = peer.getId();
		if (isParent(peerId)) {
			// the parent that becomes a child is no longer the parent
			remove(peerId);
		}
		// Only a peer with no entry yet raises the count; re-adding an existing child overwrites
		// its entry and keeps the count, so adding peer A twice leaves noChildren at 1.
		Relationship rs = rsMap.get(peerId);
		if (rs == null) {
			++noChildren;
		}

		childrenId.add(peerId);
		put(peer, rC, sC, false);
		log.warn("Child added ID: " + peer.getId() + ", rcv: "
				+ rC.getSenderPort() + ", send: " + sC.getMyPort());

		FileOutput.getInstance().logToFile(
				"structure.log",
				"Child added ID: " + peer.getId() + ", rcv: "
						+ rC.getSenderPort() + ", send: " + sC.getMyPort());

		display();
	}

	private synchronized void put(Peer peer, RcvChannel rC, SendChannel sC,
			boolean isParent) {
		Relationship rs = new Relationship(peer, rC, sC, isParent);
		rsMap.put(peer.getId(), rs);
	}

	private synchronized void put(Peer peer, ChannelLink channels,
			boolean isParent) {
		Relationship rs = new Relationship(peer, channels, isParent);
		rsMap.put(peer.getId(), rs);
	}

	@SuppressWarnings("unused")
	private synchronized boolean add(Peer peer, RcvChannel rcv, SendChannel send, boolean isParent) {
		Relationship rs = rsMap.get(peer.getId());
		
		if (rs == null) {
			put(peer, rcv, send, isParent);
			return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("unused")
	private synchronized boolean add(Peer peer, ChannelLink channels,
			boolean isParent) {
		Relationship rs = rsMap.get(peer.getId());
		
		if (rs == null) {
			put(peer, channels, isParent);
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the removed parent relationship, or null when there is none.
	 */
	public synchronized Relationship removeParent() {
		if (hasParent) {
			return remove(parentId);
		}

		return null;
	}

	/**
	 * Returns the removed entry or null, and updates parent or child bookkeeping according to that
	 * entry's own flag.
	 */
	public synchronized Relationship remove(String id) {
		Relationship rs = rsMap.remove(id);

		if (rs != null) {
			if (rs.isParent()) {
				hasParent = false;
				parentId = "";
				log.warn("Parent: " + id + " is being removed");

				FileOutput.getInstance().logToFile("structure.log",
						"Parent: " + id + " is being removed");
			} else {
				--noChildren;
				childrenId.remove(id);
				log.warn("Child: " + id + " is being removed");

				FileOutput.getInstance().logToFile("structure.log",
						"Child: " + id + " is being removed");
			}
		}
		return rs;
	}

	/**
	 * Removes only when the stored receive channel is this exact object, compared by identity, so
	 * a call carrying the channel of an earlier link for the same id leaves a newer entry alone.
	 */
	public synchronized Relationship remove(String id, RcvChannel rC) {
		Relationship rs = rsMap.get(id);

		if (rs != null) {
			RcvChannel channel = rs.getChannels().getRcvChannel();
			
			if (channel == rC) {
				if (rs.isParent()) {
					hasParent = false;
					parentId = "";

					log.warn("Parent: " + id + " is being removed");
					FileOutput.getInstance().logToFile("structure.log",
							"Parent: " + id + " is being removed");
				} else {
					--noChildren;
					childrenId.remove(id);

					log.warn("Children: " + id + " is being removed");
					FileOutput.getInstance().logToFile("structure.log",
							"Child: " + id + " is being removed");
				} 
				
				// Bookkeeping is updated before the entry is removed; the removed relationship is
				// returned.
				return rsMap.remove(id);
			}
		}

		return null;
	}

	public synchronized boolean hasParent() {
		return hasParent;
	}

	public synchronized boolean hasChildren() {
		return noChildren > 0;
	}

	public synchronized boolean isParent(String id) {
		if (hasParent) {
			return parentId.equals(id);
		}

		return false;
	}

	public synchronized boolean isChild(String id) {
		// Skips the lookup when no children are counted.
		if (hasChildren()) {
			return childrenId.contains(id);
		}

		return false;
	}

	public synchronized int getNoChildren() {
		return this.noChildren;
	}

	/**
	 * Shuts down both channels of every entry before dropping them, then resets all role fields to
	 * the empty state.
	 */
	public synchronized void clear() {
		Iterator<String> keysIter = rsMap.keySet().iterator();
		while (keysIter.hasNext()) {
			Relationship rs = rsMap.get(keysIter.next());
			rs.getChannels().getRcvChannel().shutdownNow();
			rs.getChannels().getSendChannel().shutdownNow();
		}

		rsMap.clear();
		hasParent = false;
		parentId = "";
		childrenId.clear();
		noChildren = 0;
	}

	public synchronized void display() {
		StringBuffer buffer = new StringBuffer();

		Iterator<String> keyIter = rsMap.keySet().iterator();
		while (keyIter.hasNext()) {
			Relationship rs = rsMap.get(keyIter.next());
			String id = rs.getPeer().getId();

			// The parent line is inserted at the front so it is listed first; children follow in
			// map iteration order.
			if (rs.isParent()) {
				buffer.insert(0, "\t - Parent: " + id + "\n");
			} else {
				buffer.append("\t - Child: " + id + "\n");
			}
		}

		// Inserted last so the header ends up on top, e.g. "Display:", then "Parent: P", then the
		// child lines.
		buffer.insert(0, "Display:\n");
		log.info(buffer.toString());
		FileOutput.getInstance().logToFile("structure.log", buffer.toString());
	}
}
