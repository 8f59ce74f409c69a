package app.structure;

import app.comms.SendChannel;

/**
 * A link that has been asked for but not yet acknowledged.
 */
public class PendingLink {
	private Peer peer;
	private PeerLink peerLink;
	private SendChannel sendChannel;

	public PendingLink(Peer peer, PeerLink peerLink, SendChannel sendChannel) {
		this.peer = peer;
		this.peerLink = peerLink;
		this.sendChannel = sendChannel;
	}

	public Peer getPeer() {
		return peer;
	}

	public PeerLink getPeerLink() {
		return peerLink;
	}

	public SendChannel getSendChannel() {
		return sendChannel;
	}
}
