/*
 * Holds links awaiting acknowledgement in a synchronized map keyed by peer id. put wraps the peer,
 * link and channel in a PendingLink, and remove hands that entry back.
 */
package app.structure;

import app.comms.SendChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The pending links, keyed by peer id.
 */
public class PendingLinkContainer {
	private Map<String, PendingLink> pendMap = Collections
			.synchronizedMap(new HashMap<String, PendingLink>());

	public void put(Peer peer, PeerLink link, SendChannel channel) {
		// A second put for the same peer id replaces the earlier pending link.
		pendMap.put(peer.getId(), new PendingLink(peer, link, channel));
	}

	public PendingLink remove(String id) {
		return pendMap.remove(id);
	}
}
